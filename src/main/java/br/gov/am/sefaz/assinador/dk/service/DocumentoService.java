/*
 * Wraps the remote document service's HTTP endpoints as static calls. Each method fills a map of
 * multipart form fields and a second map giving each field's content type, with the two maps
 * always keyed alike (or both null). It then gets an SSLContext from Utils, with or without the
 * signer's certificate, and sends through Connection. The result is the raw reply, a downloaded
 * File, or a model parsed by Gson with DateSerializer handling dates. Failures surface as
 * SistemaException, and in most methods a JsonSyntaxException is reported as the system being
 * unavailable. The ConfigBean overload of getDocumentosByCodigoVerificador combines the URL-based
 * lookup with verificaDocsFaltantes to retry missing codes against a second environment.
 */
package br.gov.am.sefaz.assinador.dk.service;

import br.gov.am.sefaz.assinador.dk.config.ConfigBean;
import br.gov.am.sefaz.assinador.dk.enums.Ambiente;
import br.gov.am.sefaz.assinador.dk.exception.DocumentoNaoEnviadoException;
import br.gov.am.sefaz.assinador.dk.exception.SistemaException;
import br.gov.am.sefaz.assinador.dk.model.Assinatura;
import br.gov.am.sefaz.assinador.dk.model.Documento;
import br.gov.am.sefaz.assinador.dk.model.PdfUpload;
import br.gov.am.sefaz.assinador.dk.model.RetornoDocumento;
import br.gov.am.sefaz.assinador.dk.model.RetornoProcesso;
import br.gov.am.sefaz.assinador.dk.serializer.DateSerializer;
import br.gov.am.sefaz.assinador.dk.util.Utils;
import br.gov.am.sefaz.util.assinatura.Certificado;
import br.gov.am.sefaz.util.http.Connection;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.itextpdf.text.pdf.codec.Base64;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.entity.ContentType;

public class DocumentoService {

    /**
     * Throwing here stops instantiation even through reflection, since every member is static.
     */
    private DocumentoService() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Message substituted for the cause when a reply cannot be parsed as JSON.
     */
    private static final String SISTEMA_INDISPONIVEL = "Sistema Indispon\ufffdvel";

    /**
     * Form field names shared by the value map and the content-type map, so both must use the same
     * constant.
     */
    private static final String COD_VERIFICADOR = "codigoVerificador";
    private static final String ENVELOPE = "envelope";

    /**
     * Posts envelope and sistema and parses the reply as one Documento. The two flags are only
     * sent when false, as the text "N"; when true the field is left out of the request altogether.
     * Unlike most methods here, a parse failure is not turned into the unavailable message: every
     * exception is wrapped with its cause.
     */
    public static Documento findQtdPaginasEnvelope(String url, String envelope, String sistema, boolean geraCodigoVerificador, boolean geraPaginaInicial, Integer timeout) throws SistemaException{
        String jsonRet;
        Documento doc;
        SSLContext sslsf = null;
        try {
            Map<String, String> params = new HashMap<>();
            params.put(ENVELOPE, envelope);
            params.put("sistema", sistema);
            Map<String, ContentType> paramsType = new HashMap<>();
            paramsType.put(ENVELOPE, ContentType.TEXT_PLAIN);
            paramsType.put("sistema", ContentType.TEXT_PLAIN);
            if(!geraCodigoVerificador) {
                params.put("geraCodigoVerificador", "N");
                paramsType.put("geraCodigoVerificador", ContentType.TEXT_PLAIN);
            }
            if(!geraPaginaInicial) {
                params.put("geraPaginaInicial", "N");
                paramsType.put("geraPaginaInicial", ContentType.TEXT_PLAIN);
            }
            // No certificate is given, so this call presents no signer identity.
            sslsf = Utils.getSSLContext(null);
            jsonRet = Connection.sendPost(url, params, paramsType, sslsf, timeout);
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateSerializer()).create();

            // TypeToken keeps the generic type for Gson; a plain Documento.class would give the
            // same result here.
            Type type = new TypeToken<Documento>() {} .getType();
            doc = gson.fromJson(jsonRet, type);
            return doc;
        } catch (Exception e) {
            throw new SistemaException(e);
        }
    }
    
    /**
     * Looks documents up by verification code, expecting a JSON array of Documento in reply. A
     * malformed reply is logged at INFO and replaced by SISTEMA_INDISPONIVEL, dropping the
     * original cause, while any other failure keeps its cause.
     */
    public static List<Documento> getDocumentosByCodigoVerificador(String url, String codVerificador, Integer timeout) throws SistemaException{
        List<Documento> retorno = new ArrayList<>();

        SSLContext sslsf = null;
        try {
            Map<String, String> params = new HashMap<>();
            params.put(COD_VERIFICADOR, codVerificador);
            Map<String, ContentType> paramsType = new HashMap<>();
            paramsType.put(COD_VERIFICADOR, ContentType.TEXT_PLAIN);
            sslsf = Utils.getSSLContext(null);
            String jsonRet = Connection.sendPost(url, params, paramsType, sslsf, timeout);
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateSerializer()).create();
            Type type = new TypeToken<List<Documento>>() {} .getType();
            retorno = gson.fromJson(jsonRet, type);
            return retorno;
        } catch (JsonSyntaxException jse) {
            Logger.getLogger(DocumentoService.class.getName()).log(Level.INFO, null, jse);
            throw new SistemaException(SISTEMA_INDISPONIVEL);
        } catch (Exception ex) {
            Logger.getLogger(DocumentoService.class.getName()).log(Level.INFO, null, ex);
            throw new SistemaException(ex);
        }
    }

    /**
     * Queries the "busca-info-codigo" endpoint, then lists the codes it did not return. Only when
     * the parameter environment is "prd" does it ask the "prodam" endpoint for those codes. For
     * example, codes "A;B;C" with A and C found locally send only B to the second lookup.
     * Documents found there are appended to the same list.
     */
    public static List<Documento> getDocumentosByCodigoVerificador(ConfigBean cfg, String codsVerificador) throws SistemaException{
        String url = cfg.getUrl("busca-info-codigo");
        List<Documento> retorno = getDocumentosByCodigoVerificador(url, codsVerificador, cfg.getTimeout());        
        
        List<String> faltantes = verificaDocsFaltantes(retorno, codsVerificador);
        if(!faltantes.isEmpty() && "prd".equals(cfg.getParamAmbiente())) {
            //se producao, procura no prodam
            
            String urlProdam = cfg.getUrl("prodam", "busca-info-codigo");
            // Missing codes are joined with "," for the second request, whatever separator the
            // caller used.
            String codsProdam = Utils.listaIn(faltantes, ",");
            
            List<Documento> retornoProdam = getDocumentosByCodigoVerificador(urlProdam, codsProdam, cfg.getTimeout());
            for(Documento doc : retornoProdam) {
                // The tag makes getConteudoDocumento(Documento, ConfigBean) later download this
                // document from the PRODAM URL instead of the default one.
                doc.setAmbienteDoc(Ambiente.PRODAM);
                retorno.add(doc);
            }
        }
        
        return retorno;
    }
    
    /**
     * Downloads a document's content by verification code into a File named with the given
     * extension. Parse errors become the unavailable message; everything else is wrapped with its
     * cause.
     */
    public static File getConteudoDocumento(String url, String codigoVerificador, Certificado certificado, String extensao, Integer timeout) throws SistemaException {
        File file = null;
        SSLContext sslsf = null;
        try {
            Map<String, String> params = new HashMap<>();
            params.put(COD_VERIFICADOR, codigoVerificador);
            Map<String, ContentType> paramsType = new HashMap<>();
            paramsType.put(COD_VERIFICADOR, ContentType.TEXT_PLAIN);
            sslsf = Utils.getSSLContext(null);
            file = Connection.getFile(url, params, paramsType, sslsf, extensao, timeout);
            return file;
        } catch (JsonSyntaxException jse) {
            Logger.getLogger(DocumentoService.class.getName()).log(Level.INFO, null, jse);
            throw new SistemaException(SISTEMA_INDISPONIVEL);
        } catch (Exception ex) {
            throw new SistemaException(ex);
        }
    }    
    
    
    /**
     * Downloads the document's content, choosing the URL from where the document was found. The
     * extension comes from the format's sigla in lower case, e.g. "PDF" becomes "pdf".
     */
    public static File getConteudoDocumento(Documento doc, ConfigBean cfg) throws SistemaException {
        File file = null;
        SSLContext sslsf = null;
        // Evaluated before the try, so a null format here escapes as a raw runtime exception, not
        // a SistemaException.
        String extensao = doc.getFormato().getSigla().toLowerCase();
        
        String url = cfg.getUrl("busca-documento-codigo");
        // Documents tagged with an environment (see the PRODAM lookup above) use that
        // environment's sigla as the URL prefix key. Untagged ones keep the default endpoint.
        if(doc.getAmbienteDoc() != null) {
            url = cfg.getUrl(doc.getAmbienteDoc().getSigla(), "busca-documento-codigo");
        }
        try {
            Map<String, String> params = new HashMap<>();
            params.put(COD_VERIFICADOR, doc.getCodigoVerificador());
            Map<String, ContentType> paramsType = new HashMap<>();
            paramsType.put(COD_VERIFICADOR, ContentType.TEXT_PLAIN);
            sslsf = Utils.getSSLContext(null);
            file = Connection.getFile(url, params, paramsType, sslsf, extensao, cfg.getTimeout());
            return file;
        } catch (JsonSyntaxException jse) {
            Logger.getLogger(DocumentoService.class.getName()).log(Level.INFO, null, jse);
            throw new SistemaException(SISTEMA_INDISPONIVEL);
        } catch (Exception ex) {
            throw new SistemaException(ex);
        }
    }

    /**
     * Uploads the signed file as the "conteudo" part together with the document and signature as
     * JSON, and optionally the signed bytes in Base64. The client certificate is used for TLS. A
     * reply that is not JSON is inspected: Spring's upload-size exception text becomes a
     * SistemaException with a size message, and any other text is passed back inside
     * DocumentoNaoEnviadoException.
     */
    public static RetornoDocumento insertUploadDocumento(ConfigBean cfg, Documento documento, Assinatura assinatura, File conteudoAssinado, byte[] txAssinado, Certificado certificado) throws SistemaException, DocumentoNaoEnviadoException {
        RetornoDocumento retorno = null;
        SSLContext sslsf = null;
        String strRetorno = null;
        Map<String, String> params = new HashMap<>();
        Map<String, ContentType> paramsType = new HashMap<>();
        Gson gson = null;
        
        // A null documento is still allowed: envelope and sistema become empty strings, the
        // environment is null and the document counts as not yet signed.
        String envelope = documento == null ? "" : documento.getEnvelope(); 
        String sistema = documento == null? "" : documento.getSistema(); 
        
        Ambiente ambiente = documento == null? null : documento.getAmbienteDoc();
    
        // An existing idDocumento marks the document as already signed, which getUrlDestino uses
        // when choosing the destination.
        boolean jaAssinado = documento != null && documento.getIdDocumento()!= null;
        String url = cfg.getUrlDestino("documento-insert-upload", envelope, sistema, jaAssinado, ambiente);
        Integer timeout = cfg.getTimeout();
 
        try {
            gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateSerializer()).create();
        
            params.put("documento", gson.toJson(documento));
            params.put("assinatura", gson.toJson(assinatura));
            paramsType.put("documento", ContentType.APPLICATION_JSON);
            paramsType.put("assinatura", ContentType.APPLICATION_JSON);

            // The tx64_assinado field is only sent when signed bytes exist, so both maps gain the
            // key together.
            if(txAssinado != null){
                params.put("tx64_assinado", Base64.encodeBytes(txAssinado));
                paramsType.put("tx64_assinado", ContentType.TEXT_PLAIN);
            }

            sslsf = Utils.getSSLContext(certificado);
            strRetorno = Connection.sendFilePost(url, params, paramsType, "conteudo", conteudoAssinado, sslsf, timeout);
            retorno = gson.fromJson(strRetorno, RetornoDocumento.class);

            return retorno;
        } catch (SSLHandshakeException iep) {
            iep.printStackTrace();
            throw new SistemaException(iep);
        } catch (JsonSyntaxException ex) {
            // strRetorno is set before parsing, so here it holds the server's non-JSON reply, and
            // the check looks for the upload-limit exception's class name in that text.
            if(strRetorno != null && strRetorno.contains("org.springframework.web.multipart.MaxUploadSizeExceededException")) {
                throw new SistemaException("Tamanho máximo do documento assinado ultrapassa limite máximo do tamanho do arquivo: 100MB");
            }
            throw new DocumentoNaoEnviadoException(strRetorno);
        } catch (Exception ex) {
            throw new SistemaException(ex);
        }
    }

    /**
     * Logs the message at SEVERE under CertificadoService's logger name and posts it to the URL. A
     * TLS context is built only for https URLs, and no timeout is passed. Unlike the other
     * methods, failures propagate unwrapped as the declared checked exceptions.
     */
    public static void sendLogErro(String url, String msg) throws IOException, UnrecoverableKeyException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException{
        Map<String, String> params = new HashMap<>();
        params.put("msg", msg);
        Logger.getLogger(CertificadoService.class.getName()).log(Level.SEVERE, msg);  // printa  log

        Map<String, ContentType> paramsType = new HashMap<>();
        paramsType.put("msg", ContentType.TEXT_PLAIN);
        SSLContext ctx = null;
        if(url.startsWith("https://")){
            ctx = Utils.getSSLContext(null);
        }
        Connection.sendPost(url, params, paramsType, ctx, null);
    }

    /**
     * Serialises a RetornoProcesso built from the arguments as the JSON field "dadosProcesso". The
     * reply, parsed into the same type, replaces the local object and is returned.
     */
    public static RetornoProcesso criarProcessoDte(String url, String envelopeTmp, String nrProcesso, String nrInteressado, Long idClassificacao, Certificado certificado, Integer timeout) throws SistemaException{
        SSLContext sslsf = null;
        RetornoProcesso dadosProcesso = null;
        try {
            dadosProcesso = new RetornoProcesso(envelopeTmp, nrProcesso, nrInteressado, idClassificacao);
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateSerializer()).create();
            Map<String, String> params = new HashMap<>();
            params.put("dadosProcesso", gson.toJson(dadosProcesso));
            Map<String, ContentType> paramsType = new HashMap<>();
            paramsType.put("dadosProcesso", ContentType.APPLICATION_JSON);

            sslsf = Utils.getSSLContext(certificado);
            
            String strRetorno = Connection.sendPost(url, params, paramsType, sslsf, timeout);
            dadosProcesso = gson.fromJson(strRetorno, RetornoProcesso.class);
            return dadosProcesso;
        } catch (JsonSyntaxException ex) {
            Logger.getLogger(DocumentoService.class.getName()).log(Level.INFO, null, ex);
            throw new SistemaException(SISTEMA_INDISPONIVEL);
        } catch (Exception ex) {
            throw new SistemaException(ex);
        }
    }

    /**
     * Sends Base64 HTML text with an envelope and a timbrado flag ("true" or "false") and gets
     * back the rendered File. The client certificate secures the connection.
     */
    public static File getTransformDocumento(ConfigBean cfg, String texto64Html, String envelope, boolean timbrado, Certificado certificado) throws SistemaException{
        File file = null;
        SSLContext sslsf = null;
        Map<String, String> params = new HashMap<>();
        Map<String, ContentType> paramsType = new HashMap<>();
        String url = cfg.getUrl("transform-html-documento");
        Integer timeout = cfg.getTimeout();
        try {
            params.put("texto64Html", texto64Html);
            // A null envelope is sent as an empty string, so the field is always present.
            if(envelope != null){
                params.put(ENVELOPE, envelope);
            } else {
                params.put(ENVELOPE, "");
            }
            params.put("timbrado", Boolean.toString(timbrado));
            paramsType.put("texto64Html", ContentType.TEXT_PLAIN);
            paramsType.put(ENVELOPE, ContentType.TEXT_PLAIN);
            paramsType.put("timbrado", ContentType.TEXT_PLAIN);

            sslsf = Utils.getSSLContext(certificado);

            file = Connection.getFile(url, params, paramsType, sslsf, timeout);
            return file;
        } catch (SSLHandshakeException iep) {
            iep.printStackTrace();
            throw new SistemaException(iep);
        } catch (JsonSyntaxException jse) {
            Logger.getLogger(DocumentoService.class.getName()).log(Level.SEVERE, null, jse);
            throw new SistemaException(SISTEMA_INDISPONIVEL);
        } catch (Exception ex) {
            throw new SistemaException(ex);
        }
    }

        /**
         * Fetches a receipt for a process number as a "pdf" File. With no certificate the
         * SSLContext stays null and Connection receives null.
         */
        public static File getRecibo(String url, String nrProcesso, Certificado certificado, Integer timeout) throws SistemaException{

        File file = null;
        SSLContext sslsf = null;
        try{
            if(certificado != null)
                sslsf = Utils.getSSLContext(certificado);
            Map<String, String> params = new HashMap<>();
            params.put("nr_processo", nrProcesso);
            Map<String, ContentType> paramsType = new HashMap<>();
            paramsType.put("nr_processo", ContentType.TEXT_PLAIN);
            file = Connection.getFile(url, params, paramsType, sslsf, "pdf", timeout);
            return file;
        } catch (Exception ex) {
            throw new SistemaException(ex);
        }
    }

    /**
     * Each marker field is sent only when non-null, with its content type added under the same
     * condition. The raw reply text is returned unparsed.
     */
    public static String getMarcador(String url, String marcador, String processosMarcador, Certificado certificado, Integer timeout) throws SistemaException{
        SSLContext sslsf = null;
        String msg = "";
        try {
            Map<String, String> params = new HashMap<>();
            Map<String, ContentType> paramsType = new HashMap<>();
            if(marcador != null){
                params.put("marcador", marcador);
                paramsType.put("marcador", ContentType.TEXT_PLAIN);
            }
            if(processosMarcador != null){
                params.put("processosMarcador", processosMarcador);
                paramsType.put("processosMarcador", ContentType.TEXT_PLAIN);
            }
            if(certificado != null){
                sslsf = Utils.getSSLContext(certificado);
            }
            msg = Connection.sendPost(url, params, paramsType, sslsf, timeout);
            return msg;
        } catch (Exception e) {
            Logger.getLogger(DocumentoService.class.getName()).log(Level.SEVERE, null, e);
            throw new SistemaException(e);
        }
    }
    
    /**
     * Reads the server's current date with no form fields (both maps null). This method never
     * throws: any failure, including a bad reply, is logged and the local clock's time is returned
     * instead.
     */
    public static Date getDataAtual(String url, Certificado certificado, Integer timeout){
        SSLContext sslsf = null;
        try {
            sslsf = Utils.getSSLContext(null);
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateSerializer()).create();
            String msg = Connection.sendPost(url, null, null, sslsf, timeout);
            return gson.fromJson(msg, Date.class);
        } catch (Exception e) {
           Logger.getLogger(DocumentoService.class.getName()).log(Level.SEVERE, null, e);
           return Calendar.getInstance().getTime();
        }
    }

    /**
     * Works like criarProcessoDte but adds up to four optional identifiers. Each is sent only when
     * non-null and non-empty, and the content-type map repeats the same four checks so both maps
     * carry identical keys.
     */
    public static RetornoProcesso criarProcessoProtocoloVirtual(String url, String envelopeTmp, String nrProcesso, String nrInteressado, Long idClassificacao, Certificado certificado, String idUsuarioCadastro, String idSessao, String idAcesso, String idUsuarioProcesso, Integer timeout) throws SistemaException{
        SSLContext sslsf = null;
        RetornoProcesso dadosProcesso = null;
        try {
            dadosProcesso = new RetornoProcesso(envelopeTmp, nrProcesso, nrInteressado, idClassificacao);
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateSerializer()).create();
            Map<String, String> params = new HashMap<>();
            params.put("dadosProcesso", gson.toJson(dadosProcesso));
            if(idUsuarioCadastro != null && !idUsuarioCadastro.isEmpty()){
                params.put("idUsuarioCadastro", idUsuarioCadastro);
            }
            if(idSessao != null && !idSessao.isEmpty()){
                params.put("idSessao", idSessao);
            }
            if(idAcesso != null && !idAcesso.isEmpty()){
                params.put("idAcesso", idAcesso);
            }
            if(idUsuarioProcesso != null && !idUsuarioProcesso.isEmpty()){
                params.put("idUsuarioProcesso", idUsuarioProcesso);
            }
            Map<String, ContentType> paramsType = new HashMap<>();
            paramsType.put("dadosProcesso", ContentType.APPLICATION_JSON);
            if(idUsuarioCadastro != null && !idUsuarioCadastro.isEmpty()){
                paramsType.put("idUsuarioCadastro", ContentType.TEXT_PLAIN);
            }
            if(idSessao != null && !idSessao.isEmpty()){
                paramsType.put("idSessao", ContentType.TEXT_PLAIN);
            }
            if(idAcesso != null && !idAcesso.isEmpty()){
                paramsType.put("idAcesso", ContentType.TEXT_PLAIN);
            }
            if(idUsuarioProcesso != null && !idUsuarioProcesso.isEmpty()){
                paramsType.put("idUsuarioProcesso", ContentType.TEXT_PLAIN);
            }
            sslsf = Utils.getSSLContext(certificado);

            String strRetorno = Connection.sendPost(url, params, paramsType, sslsf, timeout);
            dadosProcesso = gson.fromJson(strRetorno, RetornoProcesso.class);
            return dadosProcesso;
        } catch (JsonSyntaxException ex) {
            Logger.getLogger(DocumentoService.class.getName()).log(Level.SEVERE, null, ex);
            throw new SistemaException(SISTEMA_INDISPONIVEL);
        } catch (Exception ex) {
            throw new SistemaException(ex);
        }
    }

    /**
     * Replaces ";" with "," and splits, then collects each code that no returned document carries,
     * keeping input order. For example, "A;B,C" with only A returned gives [B, C]. Matching is
     * exact with no trimming, so "A; B" looks for " B". A code repeated in the input is reported
     * once for each time it appears.
     */
    private static List<String> verificaDocsFaltantes(List<Documento> retorno, String codsVerificador) {
        String[] arr = codsVerificador.replace(";", ",").split(",");

        List<String> faltantes = new ArrayList<>();

        for(String codVerificador : arr) {

            boolean achou = false;

            for(Documento doc : retorno) {
                if (codVerificador.equals(doc.getCodigoVerificador()))  {
                    achou = true;
                    break;
                }
            }
            if(!achou) {
                faltantes.add(codVerificador);
            }
        }
        return faltantes;
    }
    
    /**
     * Asks for the next document of an envelope, expecting a JSON list. The first entry is
     * returned and the second, if present, is stored on pu as its mirror document; any later
     * entries are ignored. An empty or null list returns null and leaves pu untouched, but pu must
     * be non-null once two or more arrive.
     */
    public static Documento proximoDocumentoOutrosFormatos(String url, String envelope, String sistema, boolean geraCodigoVerificador, PdfUpload pu, Integer timeout) throws SistemaException {
        Documento doc = null;
        SSLContext sslsf = null;
        try {
            // This throw sits inside the try, so after logging it reaches the caller wrapped in a
            // second SistemaException.
            if(envelope == null || envelope.trim().isEmpty()){
                throw new SistemaException("Envelope não informado");
            }
            Map<String, String> params = new HashMap<>();
            params.put(ENVELOPE, envelope);
            params.put("sistema", sistema);
            Map<String, ContentType> paramsType = new HashMap<>();
            paramsType.put(ENVELOPE, ContentType.TEXT_PLAIN);
            paramsType.put("sistema", ContentType.TEXT_PLAIN);
            if(!geraCodigoVerificador) {
                params.put("geraCodigoVerificador", "N");
                paramsType.put("geraCodigoVerificador", ContentType.TEXT_PLAIN);
            }
            
            sslsf = Utils.getSSLContext(null);
            String jsonRet = Connection.sendPost(url, params, paramsType, sslsf, timeout);
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateSerializer()).create();

            Type type = new TypeToken<List<Documento>>() {} .getType();
            List<Documento> docs = gson.fromJson(jsonRet, type);
            
            if(docs != null && !docs.isEmpty()) {
                doc = docs.get(0);
            }
            if(docs != null && docs.size() > 1) {
                pu.setDocumentoEspelho(docs.get(1));
            }
            return doc;
        } catch (Exception e) {
            Logger.getLogger(DocumentoService.class.getName()).log(Level.SEVERE, null, e);
            throw new SistemaException(e);
        }

    }        
}
