/*
 * Queries a remote service by HTTPS POST for document types and groups of types, parsing the JSON
 * array reply with Gson. Each method builds an SSL context from Utils, posts its filter values as
 * text/plain fields (findAll posts none) and deserializes the reply into a TbTipo or GrupoTipo
 * list. A null or empty list raises NenhumTipoDocumentoDisponivelException. In the filtered
 * lookups, JSON parse errors and key or keystore errors are logged and replaced by
 * SistemaException with a fixed message, while other handled failures are wrapped with their
 * cause. The class holds no state, so calls are independent of one another.
 */
package br.gov.am.sefaz.assinador.dk.service;

import br.gov.am.sefaz.assinador.dk.exception.NenhumTipoDocumentoDisponivelException;
import br.gov.am.sefaz.assinador.dk.exception.SistemaException;
import br.gov.am.sefaz.assinador.dk.model.GrupoTipo;
import br.gov.am.sefaz.assinador.dk.model.TbTipo;
import br.gov.am.sefaz.assinador.dk.util.Utils;
import br.gov.am.sefaz.util.assinatura.Certificado;
import br.gov.am.sefaz.util.http.Connection;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.apache.http.entity.ContentType;

public class TipoDocumentoService {

    /**
     * Fixed message used when the reply cannot be parsed as the expected JSON list.
     */
    private static final String MSG_SISTEMA_INDISPONIVEL = "Sistema indispon\ufffdvel";
    /**
     * Fixed message used when a key, keystore or SSL algorithm error occurs while connecting.
     */
    private static final String MSG_CERTIFICADO_INDISPONIVEL = "Certificado indispon\ufffdvel";
    /**
     * Field name shared by findBySistema and findByIds so both post the system filter under the
     * same key.
     */
    private static final String SISTEMA = "sistema";

    /**
     * Private constructor so the class is used only through its static lookups.
     */
    private TipoDocumentoService() {
    }

    /**
     * Posts with no form fields and returns the whole list the endpoint gives. Here every
     * Exception thrown in the try, whether IO, JSON or security, is wrapped in SistemaException
     * with the cause kept.
     */
    public static List<TbTipo> findAll(String url, Certificado certificado, Integer timeout) throws SistemaException, NenhumTipoDocumentoDisponivelException {
        List<TbTipo> tps = new ArrayList<>();
        SSLContext sslsf = null;
        try {
            sslsf = Utils.getSSLContext(null);
            String jsonRet = Connection.sendPost(url, null, null, sslsf, timeout);
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic List<TbTipo> type at runtime, so
            // Gson builds TbTipo elements rather than generic maps.
            tps = gson.fromJson(jsonRet,
                    new TypeToken<List<TbTipo>>() {
            }.getType());
            // Gson returns null for an empty reply body, so both an empty body and "[]" count as
            // no types available.
            if (tps == null || tps.isEmpty()) {
                throw new NenhumTipoDocumentoDisponivelException("");
            }
            return tps;
        } catch (Exception jse) {
            throw new SistemaException(jse);
        }
    }

    /**
     * Posts the grupo value as one text/plain field and expects a JSON array of groups.
     */
    public static List<GrupoTipo> findByGrupo(String url, String grupo, Certificado certificado, Integer timeout) throws SistemaException, NenhumTipoDocumentoDisponivelException {
        List<GrupoTipo> gps = null;
        SSLContext sslsf = null;
        try {
            sslsf = Utils.getSSLContext(null);

            Map<String, String> params = new HashMap<>();
            params.put("grupo", grupo);
            Map<String, ContentType> paramsType = new HashMap<>();
            paramsType.put("grupo", ContentType.TEXT_PLAIN);
            String jsonRet = Connection.sendPost(url, params, paramsType, sslsf, timeout);
            Gson gson = new Gson();
            gps = gson.fromJson(jsonRet,
                    new TypeToken<List<GrupoTipo>>() {
            }.getType());
            if (gps == null || gps.isEmpty()) {
                throw new NenhumTipoDocumentoDisponivelException("");
            }
            return gps;
        } catch (IOException ex) {
            throw new SistemaException(ex);
        } catch (JsonSyntaxException jse) {
            java.util.logging.Logger.getLogger(TipoDocumentoService.class.getName()).log(Level.SEVERE, null, jse);
            throw new SistemaException(MSG_SISTEMA_INDISPONIVEL);
        } catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
            java.util.logging.Logger.getLogger(TipoDocumentoService.class.getName()).log(Level.SEVERE, null, e);
            throw new SistemaException(MSG_CERTIFICADO_INDISPONIVEL);
        }
    }

    /**
     * Same flow as findByGrupo but filters by classificacao. A final catch of Exception wraps
     * anything the earlier handlers did not take, keeping the cause.
     */
    public static List<GrupoTipo> findByClassificacao(String url, String classificacao, Certificado certificado, Integer timeout) throws SistemaException, NenhumTipoDocumentoDisponivelException {
        List<GrupoTipo> gps = null;
        SSLContext sslsf = null;
        try {
            sslsf = Utils.getSSLContext(null);

            Map<String, String> params = new HashMap<>();
            params.put("classificacao", classificacao);
            Map<String, ContentType> paramsType = new HashMap<>();
            paramsType.put("classificacao", ContentType.TEXT_PLAIN);
            String jsonRet = Connection.sendPost(url, params, paramsType, sslsf, timeout);
            Gson gson = new Gson();
            gps = gson.fromJson(jsonRet,
                    new TypeToken<List<GrupoTipo>>() {
            }.getType());
            if (gps == null || gps.isEmpty()) {
                throw new NenhumTipoDocumentoDisponivelException("");
            }
            return gps;
        } catch (JsonSyntaxException jse) {
            java.util.logging.Logger.getLogger(TipoDocumentoService.class.getName()).log(Level.SEVERE, null, jse);
            throw new SistemaException(MSG_SISTEMA_INDISPONIVEL);
        } catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
            java.util.logging.Logger.getLogger(TipoDocumentoService.class.getName()).log(Level.SEVERE, null, e);
            throw new SistemaException(MSG_CERTIFICADO_INDISPONIVEL);
        } catch (Exception ex) {
            throw new SistemaException(ex);
        }
    }

    /**
     * Returns flat TbTipo entries for one sistema instead of groups; the request differs from
     * findByClassificacao only in its field name and result type.
     */
    public static List<TbTipo> findBySistema(String url, String sistema, Certificado certificado, Integer timeout) throws SistemaException, NenhumTipoDocumentoDisponivelException {
        List<TbTipo> tps = new ArrayList<>();
        SSLContext sslsf = null;
        try {
            sslsf = Utils.getSSLContext(null);
            Map<String, String> params = new HashMap<>();
            params.put(SISTEMA, sistema);
            Map<String, ContentType> paramsType = new HashMap<>();
            paramsType.put(SISTEMA, ContentType.TEXT_PLAIN);
            String jsonRet = Connection.sendPost(url, params, paramsType, sslsf, timeout);
            Gson gson = new Gson();
            tps = gson.fromJson(jsonRet,
                    new TypeToken<List<TbTipo>>() {
            }.getType());
            if (tps == null || tps.isEmpty()) {
                throw new NenhumTipoDocumentoDisponivelException("");
            }
            return tps;
        } catch (JsonSyntaxException jse) {
            java.util.logging.Logger.getLogger(TipoDocumentoService.class.getName()).log(Level.SEVERE, null, jse);
            throw new SistemaException(MSG_SISTEMA_INDISPONIVEL);
        } catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
            java.util.logging.Logger.getLogger(TipoDocumentoService.class.getName()).log(Level.SEVERE, null, e);
            throw new SistemaException(MSG_CERTIFICADO_INDISPONIVEL);
        } catch (Exception ex) {
            throw new SistemaException(ex);
        }
    }

    /**
     * Filters by sistema plus two id lists, whose text is posted unchanged, and returns groups.
     */
    public static List<GrupoTipo> findByIds(String url, String sistema, String idsTipoDocumento, String idsTipoDocumentoObrigatorio, Certificado certificado, Integer timeout) throws SistemaException, NenhumTipoDocumentoDisponivelException {
        List<GrupoTipo> gps = null;
        SSLContext sslsf = null;
        try {
            sslsf = Utils.getSSLContext(null);
            Map<String, String> params = new HashMap<>();
            params.put(SISTEMA, sistema);
            // A null list is sent as an empty string, so all three fields are always posted; for
            // example, a null idsTipoDocumento next to an obligatory list "3" posts an empty
            // idsTipoDocumento field and "3".
            params.put("idsTipoDocumento", (idsTipoDocumento == null) ? "" : idsTipoDocumento);
            params.put("idsTipoDocumentoObrigatorio", (idsTipoDocumentoObrigatorio == null) ? "" : idsTipoDocumentoObrigatorio);
            // The keys here mirror those in params one to one, each marked text/plain.
            Map<String, ContentType> paramsType = new HashMap<>();
            paramsType.put(SISTEMA, ContentType.TEXT_PLAIN);
            paramsType.put("idsTipoDocumento", ContentType.TEXT_PLAIN);
            paramsType.put("idsTipoDocumentoObrigatorio", ContentType.TEXT_PLAIN);
            String jsonRet = Connection.sendPost(url, params, paramsType, sslsf, timeout);
            Gson gson = new Gson();
            gps = gson.fromJson(jsonRet,
                    new TypeToken<List<GrupoTipo>>() {
            }.getType());
            if (gps == null || gps.isEmpty()) {
                throw new NenhumTipoDocumentoDisponivelException("");
            }
            return gps;
        } catch (JsonSyntaxException jse) {
            java.util.logging.Logger.getLogger(TipoDocumentoService.class.getName()).log(Level.SEVERE, null, jse);
            throw new SistemaException(MSG_SISTEMA_INDISPONIVEL);
        } catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
            java.util.logging.Logger.getLogger(TipoDocumentoService.class.getName()).log(Level.SEVERE, null, e);
            throw new SistemaException(MSG_CERTIFICADO_INDISPONIVEL);
        } catch (IOException ex) {
            throw new SistemaException(ex);
		}
    }

}
