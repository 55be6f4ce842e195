/*
 * Serves one accepted socket connection: it reads the posted request, has CartorioDsk process it
 * and writes the reply bytes back. It then closes the socket and ends the JVM when CartorioDsk
 * asks to quit. Any Throwable during reading or processing becomes a JSON error reply rather than
 * a silent disconnect. As a Runnable, each instance handles a single client and can be handed to
 * its own thread.
 */
package br.gov.am.sefaz.assinador.dk.thread;

import br.gov.am.sefaz.assinador.dk.client.CartorioDsk;
import br.gov.am.sefaz.assinador.dk.client.ReadParam;
import br.gov.am.sefaz.assinador.dk.dto.RetornoWebDTO;
import br.gov.am.sefaz.assinador.dk.log.Log;
import br.gov.am.sefaz.assinador.dk.model.RetornoJson;
import br.gov.am.sefaz.assinador.dk.model.UrlReq;
import br.gov.am.sefaz.assinador.dk.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.text.StringEscapeUtils;

public class RequisicaoThread implements Runnable  {

    /**
     * Shared request processor; its sair result also decides whether the whole program stops after
     * this reply.
     */
    CartorioDsk cartorioDsk;
    /**
     * Socket owned by this task; run closes it on every path.
     */
    Socket cliente;
    
    
    public RequisicaoThread(CartorioDsk cartorioDsk, Socket cliente) {
        this.cartorioDsk = cartorioDsk;
        this.cliente = cliente;
    }
    
    @Override
    public void run() {
        InputStream is = null;
        // Stays null if processaPedido returns null; then nothing is written and the socket is
        // just closed.
        RetornoWebDTO msgRetorno = null;
        // Stays null when reading the request fails, and is still passed to getContentResponse
        // when the error reply is built.
        UrlReq params = null;
        try {
            is = cliente.getInputStream();

            params = new ReadParam().getParamPost(is);
            msgRetorno = cartorioDsk.processaPedido(params);

        } catch (Throwable e) {
            Log.erro(e);
            // The message is HTML-escaped and then formatted as a JSON value before being
            // embedded; escapeHtml4 returns null for a null message.
            String msgErro = StringEscapeUtils.escapeHtml4(e.getMessage());
            msgErro = Utils.formatJsonValue(msgErro);
            RetornoJson jsonErro = new RetornoJson(false);
            jsonErro.setMsgErro(msgErro);
            msgRetorno = new RetornoWebDTO(jsonErro.toJson(), "application/json");

        } finally {
            // Envia a resposta ao cliente e encerra a aplicação se solicitado
            try {
                if( msgRetorno != null ) {
                    byte[] conteudo = msgRetorno.getContentResponse(params);
                    OutputStream saida = cliente.getOutputStream();
                    saida.write(conteudo);
                    saida.flush();
                    if (is != null) {
                        is.close();
                    }
                    saida.close();
                }
            } catch (IOException ex) {
                Log.erro(ex);
            } finally {
                // Reached even when the client left before its reply was written.
                try {
                    cliente.close();
                } catch (IOException ex) {
                    Log.erro(ex);
                }
                // The exit check runs only after the reply was written, flushed and the socket
                // closed, since System.exit stops every other thread at once.
                if( cartorioDsk.sair() ) {
                    System.exit(0);
                }
            }
            
             
        }
    
    }
    
}
