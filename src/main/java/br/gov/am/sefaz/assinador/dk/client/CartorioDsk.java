/*
 * Serves a browser page through a fixed local port. main accepts one connection at a time and
 * hands it to RequisicaoThread along with this instance, and processaPedido turns a parsed UrlReq
 * into a RetornoWebDTO according to its command. Signing sessions live in listaAssinador under the
 * request's sid: CERTIFICADO creates them, and OPEN, REMOVE, UPLOAD, ASSINAR_E_ENVIAR,
 * CARREGAR_DOCS and RECIBO require one. Envelope downloads live in listaDownload:
 * DOWNLOAD_ENVELOPE_SIZE registers them, and the item and open commands look them up by the sid it
 * returned.
 */
package br.gov.am.sefaz.assinador.dk.client;

import br.gov.am.sefaz.assinador.dk.autenticadora.FileOutputPrinterApplet;
import br.gov.am.sefaz.assinador.dk.config.ConfigBean;
import br.gov.am.sefaz.assinador.dk.dto.FileItemDTO;
import br.gov.am.sefaz.assinador.dk.dto.RetornoWebDTO;
import br.gov.am.sefaz.assinador.dk.enums.SistemaOperacional;
import br.gov.am.sefaz.assinador.dk.exception.ArquivoNaoIncluidoException;
import br.gov.am.sefaz.assinador.dk.exception.NenhumCertificadoException;
import br.gov.am.sefaz.assinador.dk.exception.NenhumDocumentoException;
import br.gov.am.sefaz.assinador.dk.exception.NenhumTipoDocumentoDisponivelException;
import br.gov.am.sefaz.assinador.dk.exception.ParametrosInsuficientesException;
import br.gov.am.sefaz.assinador.dk.exception.SistemaException;
import br.gov.am.sefaz.assinador.dk.html.Tag;
import br.gov.am.sefaz.assinador.dk.log.Log;
import br.gov.am.sefaz.assinador.dk.model.PdfUpload;
import br.gov.am.sefaz.assinador.dk.model.RetornoJson;
import br.gov.am.sefaz.assinador.dk.model.TbTipo;
import br.gov.am.sefaz.assinador.dk.model.UrlReq;
import br.gov.am.sefaz.assinador.dk.service.StorageService;
import br.gov.am.sefaz.assinador.dk.thread.RequisicaoThread;
import br.gov.am.sefaz.assinador.dk.util.Utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.itextpdf.text.DocumentException;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class CartorioDsk {
    
    /**
     * main binds this port. If it is already taken, the bind fails and the server stops.
     */
    public static final int PORT = 57281;
    private static final String TXT_VERSION = "version";
    /**
     * Holds one Assinar per sid. updateAssinador closes the old one before it replaces it.
     */
    private Map<Long, Assinar> listaAssinador = new HashMap<Long, Assinar>();
    /**
     * Keyed by each download's own seqId, not by the sid that PING hands out.
     */
    private Map<Long, DownloadApplet> listaDownload = new HashMap<Long, DownloadApplet>();
    /**
     * The next sid that PING returns, counting up from 1.
     */
    private Long seqSID = 1L;
    /**
     * getVersion fills this once, and main calls getVersion before serving, so PING and the home
     * page can report it.
     */
    private String version = null;    
    /**
     * EXIT sets this, and main checks it only after the current request has finished.
     */
    private boolean sair = false;

    /**
     * Commands that answer in JSON fill json. ASSINAR_E_ENVIAR and unknown commands fill retorno
     * instead. Session lookups and missing documents throw to the caller instead of answering.
     */
    public RetornoWebDTO processaPedido(UrlReq params) throws SistemaException, ParametrosInsuficientesException, NenhumTipoDocumentoDisponivelException, NenhumCertificadoException, ArquivoNaoIncluidoException, IOException, NenhumDocumentoException, DocumentException  
    {
		RetornoJson json = null;
        Assinar assinador = null;
        String retorno = null;
        String contentType = null;
        String listaDocs = null;
        Long idDoc = null;
        Map<String, String> map = null;
        PdfUpload pu = null;
                
        switch (params.getComando()) {
        case PING:
            json = new RetornoJson(true);
            json.addParam(TXT_VERSION, version);
            json.addParam("token", "6d46d36ac0b1506c75a0e4d56d53384a");
            // Post-increment: the first PING gets sid 1 and leaves the counter at 2, so each PING
            // gets a fresh number.
            json.addParam("sid", seqSID++);
            break;
            
        case PING2:
            json = new RetornoJson(true);
            json.addParam(TXT_VERSION, version);
            break;
            
        case CERTIFICADO:
            json = new RetornoJson(true);
            // getCertificado writes its fields into json in place.
            getCertificado(params, json);
            break;
            
        case OPEN:
        	json = new RetornoJson(true);
            idDoc = params.getParamLong("id");                            
            assinador = getAssinador(params.getSID());
            pu = assinador.getDocumentById(idDoc);
            // An id that is not in this session's list gives NenhumDocumentoException.
            if (pu != null) {
                 if(Utils.getSo() == SistemaOperacional.WINDOWS){
                	 Desktop.getDesktop().open(new File(pu.getPath()));
                 }else{                    
                    // The desktop's own opener: open on macOS, xdg-open elsewhere.
                    Runtime.getRuntime().exec(new String[] {Utils.getSo() == SistemaOperacional.MAC ? "open" : "xdg-open", pu.getPath()});
                 }
            } else {
                throw new NenhumDocumentoException();
            }
            break;
            
        case REMOVE:
        	json = new RetornoJson(true);
            idDoc = params.getParamLong("id");
            assinador = getAssinador(params.getSID());
            pu = assinador.getDocumentById(idDoc);
            if (pu != null) {
                assinador.removeById(idDoc);
                // The reply carries the whole remaining list, base64-encoded, so the page can
                // redraw it.
                listaDocs = Utils.base64Encode(assinador.getDocumentosJson());
                json.addParam("docs", listaDocs);
            } else {
                throw new NenhumDocumentoException();
            }            
            break;
            
        case UPLOAD:
            json = saveFile(params);
            break;            
        case ASSINAR_E_ENVIAR:
            assinador = getAssinador(params.getSID());
            // The string from executarAssinatura is sent as it is, labelled application/json,
            // without a RetornoJson wrapper.
            retorno = assinador.executarAssinatura(params);
            contentType = "application/json";
            break;
            
        case CARREGAR_DOCS:
        	json = new RetornoJson(true);
            assinador = getAssinador(params.getSID());
            List<PdfUpload> lista = assinador.carregarDocumento(params.getParamLong("id"));
            // A null list and an empty list are both treated as no document.
            if (lista != null && !lista.isEmpty()) {
                json.addDocs(lista);
            } else {
                throw new NenhumDocumentoException();
            }
            break;
        case RECIBO:
        	json = new RetornoJson(true);
        	assinador = getAssinador(params.getSID());
            assinador.openRecibo();
            break;
        case EXIT:
        	json = new RetornoJson(true);
            json.addParam("exit", true);
            // The loop in main ends once this response has been handled, because sair is read only
            // after pegaRequisicao returns.
            sair = true;
            break;
        case AUTENTICA:
        	json = new RetornoJson(true);
            map = params.getParams();
            // The text arrives percent-encoded and is decoded as UTF-8, so "a%20b" becomes "a b".
            // Printing happens inside the constructor.
            String text = URLDecoder.decode(map.get("text"), StandardCharsets.UTF_8.name());
            FileOutputPrinterApplet fopa = new FileOutputPrinterApplet(text);
            // A printer failure still answers with JSON, but with sucesso false and the printer's
            // message.
            if(!fopa.isSucesso()){
            	json.setSucesso(false);
            	json.setMsgErro(fopa.getMsgErro());
            }
            break;
            
        case DOWNLOAD_ENVELOPE_SIZE:
            json = getDownloadEnvelopeSize(params);
            break;

        case DOWNLOAD_ENVELOPE_ITEM:
        	json = getDownloadEnvelopeItem(params);
            break;

        case DOWNLOAD_OPEN:
        	json = downloadOpen(params);
            break;

        default:
            // Any other command gets the HTML page with the version, and contentType stays null.
            retorno = getHome();
            break;
        }            

        RetornoWebDTO rw;
        // A non-null json always wins. Otherwise the raw text is sent with its content type.
        if(json != null){
        	rw = new RetornoWebDTO(json);
        }else{
        	rw = new RetornoWebDTO(retorno, contentType);
        }
        return rw;
    }

    /**
     * Closing the previous Assinar for the same sid means that repeating CERTIFICADO does not
     * leave the earlier one open.
     */
    private void updateAssinador(Long sid, Assinar assinador) {
        if (listaAssinador == null) {
            listaAssinador = new HashMap<Long, Assinar>();
        } else {
            if (listaAssinador.get(sid) != null) {
                listaAssinador.get(sid).close();
            }
        }
        listaAssinador.put(sid, assinador);
    }

    /**
     * A null sid or a sid with no stored session both give "Sessão inválida", so every session
     * command must come after a CERTIFICADO with the same sid.
     */
    private Assinar getAssinador(Long sid) throws SistemaException {
        Assinar item = null;
        if (listaAssinador != null && sid != null) {
            item = listaAssinador.get(sid);
        }
        if (item == null) {
            throw new SistemaException("Sessão inválida");
        }
        return item;
    }

    public static void main(String[] args) {        
        Socket cliente = null;
        CartorioDsk cartorioDsk = new CartorioDsk();
        boolean continua = true;        

        String version = cartorioDsk.getVersion();
        Log.salvar("Porta " + PORT + " aberta! Versão " + version);

        ServerSocket servidor = null;
        do {
            /* Essa linha é bloqueante, até que um cliente se conecte. */            
        	try {
                // The port stays open between requests, so a client that connects right after an
                // answer is not reset by a closing socket.
                if (servidor == null) {
                    // The socket is created on the first pass only and reused on later passes.
                    servidor = new ServerSocket(PORT);
                }
                cliente = servidor.accept();                
                cartorioDsk.pegaRequisicao(cartorioDsk, cliente);
            } catch (BindException e) {
            	// The port cannot be bound, and a retry would fail the same way, so the loop
            	// stops.
            	Log.erro(e);
                continua = false;
            } catch (Exception e) {                
            	// An ordinary exception loses only the current request, and the server goes back
            	// to accept.
            	Log.erro(e);
            } catch (Throwable e) {
                Log.erro(e);
                // Errors and other non-Exception throwables end the server.
                continua = false;
            }
        } while (continua && !cartorioDsk.sair());
        
    }

    public boolean sair() {
        return sair;
    }

    public void pegaRequisicao(CartorioDsk cartorioDsk, Socket cliente) {
        // run is called directly, so the request is handled on this thread. The next accept waits
        // until it finishes, and the maps are never touched by two requests at once.
        new RequisicaoThread(cartorioDsk, cliente).run();
    }

    /**
     * Reads Implementation-Version from the package manifest first. If that is absent, it reads
     * the version key from a pom.properties file under the working directory. A null result is not
     * cached, so the next call tries again.
     */
    public String getVersion() {        
        InputStream in = null;
        if(version != null){
        	return version;
        }
        try{
            version = CartorioDsk.class.getPackage().getImplementationVersion();
            if (version == null) {
            	File f = new File("target/maven-archiver/pom.properties");
            	if(f.exists()){
            		Properties prop = new Properties();
            		in = new FileInputStream(f);
            		prop.load(in);
            		version = prop.getProperty(TXT_VERSION);
            	}            	
            }            
        }catch (Exception ex) {
            Log.erro(ex);
        }finally {
        	// closeQuietly is also reached when no file was opened and in is still null.
        	IOUtils.closeQuietly(in);
		}
        return version;
    }
    
    /**
     * The request body only has to parse as JSON. The configuration itself comes from
     * params.getParams().
     */
    private String getCertificado(UrlReq params, RetornoJson rjson) throws ParametrosInsuficientesException, NenhumCertificadoException, SistemaException, NenhumTipoDocumentoDisponivelException, ArquivoNaoIncluidoException {        
        String json = params.getJson();
        JsonParser parser = new JsonParser();
        JsonElement elem = parser.parse(json);
        if (elem == null) {
            throw new ParametrosInsuficientesException("Não há parâmetros");
        }
        ConfigBean cfg = new ConfigBean(params.getParams());
		cfg.setVersion(version);
        // All four setup calls run before updateAssinador. If any of them throws, the session
        // already stored under this sid stays in place.
        Assinar assinador = new Assinar(cfg);
        assinador.loadInitializationParams();
        String certificado = assinador.initCertificados();
        assinador.buscarConfigDinamica();
        assinador.incluirDocumentosApplet();        
        Long sid = params.getSID();
        updateAssinador(sid, assinador);

        String listaTipos = Utils.base64Encode(cfg.getTiposJson());
        String listaDocs = Utils.base64Encode(assinador.getDocumentosJson());
        String listaCertificados = Utils.base64Encode(assinador.getCertificadosJson());
        // Example: with criarProcesso false and a codigo verificador of "ABC", novoDocumento
        // becomes false. A value made only of spaces counts as absent, and with criarProcesso true
        // the result is always true.
        boolean novoDocumento = true;
        if (!cfg.isParamCriarProcesso()) {
            if (cfg.getParamCodigoVerificador() != null && !cfg.getParamCodigoVerificador().trim().isEmpty()) {
                novoDocumento = false;
            }
            if (cfg.getParamTextoDespacho() != null && !cfg.getParamTextoDespacho().trim().isEmpty()) {
                novoDocumento = false;
            }
        }

        // The certificate, type and document lists are sent as base64-encoded JSON strings.
        rjson.addParam("alias", certificado);
        rjson.addParam("certificados", listaCertificados);
        rjson.addParam("tipos", listaTipos);
        rjson.addParam("docs", listaDocs);
        rjson.addParam("novoDocumento", novoDocumento);
        rjson.addParam("criarProcesso", cfg.isParamCriarProcesso());
        rjson.addParam("formatosAceitos", assinador.listFormatos());
        return rjson.toJson();
    }

    /**
     * This is the page that unknown commands receive: a title and the cached version, possibly
     * null.
     */
    private String getHome() {
        Tag titulo = new Tag("h1");
        titulo.append("Assinador");
        Tag versao = new Tag("h4");
        versao.append("Version: " + version);
        return getBodyTag(titulo.export() + versao.export());
    }

    private String getBodyTag(String html) {
        Tag objHtml = new Tag("html");
        objHtml.append(new Tag("head"));
        Tag body = new Tag("body");
        body.append(html);
        objHtml.append(body);
        return "<!DOCTYPE html>" + objHtml.export();
    }   
     
	/**
	 * The download is registered before its size is fetched, so the page can still address it by
	 * the sid that atualizaAndamento returns. Any failure is reported inside the JSON rather than
	 * thrown.
	 */
	private RetornoJson getDownloadEnvelopeSize(UrlReq params) throws IOException, DocumentException, SistemaException {
        RetornoJson json = new RetornoJson(true);
        try {
            DownloadApplet download = new DownloadApplet(params);
            listaDownload.put(download.getSeqId(), download);
            StorageService.getEnvelopeSize(download);
            atualizaAndamento(json, download);

        } catch (Exception e) {
            e.printStackTrace();
            json.setException(e);
        }
        return json;
    }
	
	    private RetornoJson getDownloadEnvelopeItem(UrlReq params) {
	        RetornoJson json = new RetornoJson(true);
	        try {
	            // The sid here is the seqId returned by the size call, not a signing session's
	            // sid.
	            DownloadApplet download = listaDownload.get(params.getSID());
	            if (download == null) {
	                throw new SistemaException("Sessão inválida");
	            }
	            StorageService.getEnvelopeItem(download);
	            atualizaAndamento(json, download);
	        } catch (Exception e) {
	            e.printStackTrace();
	            json.setException(e);
	        }
	        return json;
	    }
	    
	    /**
	     * Example of the progress numbers: 512000 of 2048000 bytes gives (512000*100)/2048000 =
	     * 25%, using integer division. A total of 0 bytes leaves 0%.
	     */
	    private void atualizaAndamento(RetornoJson json, DownloadApplet download) {
	        long pc = 0;
	        long tamanhoAtual = download.getTamanhoAtual();
	        long tamanhoTotal = download.getTamanhoTotal();
	        String strAtual = Utils.getPadraoTamanho(tamanhoAtual);        
	        String strTotal = Utils.getPadraoTamanho(tamanhoTotal);
	        if (tamanhoTotal != 0) {
	            pc = (tamanhoAtual * 100L) / tamanhoTotal;
	        }

	        String perc = pc + "%";
	        // The count shown as done is one less than the current item, so while item 3 is in
	        // progress the page shows 2/N.
	        int itensBaixados = download.getItemAtual() - 1;
	        int totalItens = download.getQtdDocs();
	        // Backslashes become slashes, so C:\tmp\a.zip is shown as C:/tmp/a.zip.
	        String path = download.getFileTmp().getAbsolutePath().replace("\\", "/");
	        String titulo;
	        String labelDocumentos = " documentos";
	        // Totals of 0 and 1 both use the singular label.
	        if (totalItens < 2) {
	            labelDocumentos = " documento";
	        }
	        json.addParam("terminou", download.isTerminou());
	        json.addParam("sid", download.getSeqId() + "");
	        titulo = "Download de " + download.getTitulo();
	        // º and Í are sent as HTML entities, so the title is meant to be inserted as HTML.
	        titulo = titulo.replace("\u00ba", "&ordm;");
	        titulo = titulo.replace("\u00cd", "&Iacute;");
	        if (download.isTerminou()) {
	            json.addParam("tituloProcesso", titulo);
	            json.addParam("msgTitulo", "Download completo!");
	            json.addParam("msgArquivo", path);
	            json.addParam("msgSituacao", "Baixado " + strAtual + ", " + totalItens + labelDocumentos);
	            // A finished download always shows 100%, whatever pc works out to.
	            json.addParam("perc", "100%");
	        } else {
	            json.addParam("tituloProcesso", titulo);
	            json.addParam("msgTitulo", "Fazendo download...");
	            json.addParam("msgArquivo", "...");
	            json.addParam("msgSituacao", "Baixando " + strAtual + " do total de " + strTotal + " (" + perc + "), " + itensBaixados + "/" + totalItens + labelDocumentos);
	            json.addParam("perc", perc);
	        }
	    }
	
	 /**
	  * Opens a registered download. An unknown sid, or a failure in open, comes back as an
	  * exception inside the JSON.
	  */
	 private RetornoJson downloadOpen(UrlReq params) {
	        RetornoJson json = new RetornoJson(true);
	        try {
	            DownloadApplet download = listaDownload.get(params.getSID());
	            if (download == null) {
	                throw new SistemaException("Sessão inválida");
	            }
	            download.open();
	        } catch (Exception e) {
	            e.printStackTrace();
	            json.setException(e);
	        }
	        return json;
	    }
	
	/**
	 * All uploaded files are added under the single type given by id_tipo. Example: two PDFs with
	 * id_tipo 7 are both filed under type 7, and the reply lists every document in the session.
	 */
	private RetornoJson saveFile(UrlReq params) {
        RetornoJson json = new RetornoJson(true);
        try {
            String listaDocs;
            Assinar assinador = getAssinador(params.getSID());
            if (params.getFiles() == null || params.getFiles().isEmpty()) {
                // An upload with no files fails here, before the type is looked up.
                throw new SistemaException("Não há arquivo pdf a ser anexado");
            }
            Long idTipo = params.getParamLong("id_tipo");
            TbTipo tipo = assinador.findTipoById(idTipo);
            for (FileItemDTO file : params.getFiles()) {
                assinador.incluirArquivoLista(tipo, file);
            }            
            listaDocs = Utils.base64Encode(assinador.getDocumentosJson());
            json.addParam("docs", listaDocs);
        } catch (Exception e) {
            json.setException(e);
            Log.erro(e);
        }
        return json;
    }              
    
}
