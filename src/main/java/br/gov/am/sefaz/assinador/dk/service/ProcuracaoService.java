/*
 * Posts signed bytes, as text, to a URL in the single text field "message" and returns the
 * server's raw reply. A TLS context with the client certificate is built only when a certificate
 * is given; otherwise Connection gets null. Every failure is logged at SEVERE and rethrown wrapped
 * in SistemaException.
 */
package br.gov.am.sefaz.assinador.dk.service;

import br.gov.am.sefaz.assinador.dk.exception.SistemaException;
import br.gov.am.sefaz.assinador.dk.util.Utils;
import br.gov.am.sefaz.util.assinatura.Certificado;
import br.gov.am.sefaz.util.http.Connection;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.apache.http.entity.ContentType;

public class ProcuracaoService {

    private ProcuracaoService() {}
        
    public static String send(String url, byte[] assinado, Certificado certificado, Integer timeout) throws SistemaException{
        String jsonRet = "";
        SSLContext sslsf = null;
        try {
            // Decodes the bytes with the platform's default charset before sending.
            String message = new String(assinado);
            Map<String, String> params = new HashMap<>();
            params.put("message", message);
            Map<String, ContentType> paramsType = new HashMap<>();
            paramsType.put("message", ContentType.TEXT_PLAIN);
            if(certificado != null)
                sslsf = Utils.getSSLContext(certificado);
            jsonRet = Connection.sendPost(url, params, paramsType, sslsf, timeout);
            return jsonRet;
        } catch (Exception e) {
            Logger.getLogger(ProcuracaoService.class.getName()).log(Level.SEVERE, null, e);
            throw new SistemaException(e);
        }
    }
        
}
