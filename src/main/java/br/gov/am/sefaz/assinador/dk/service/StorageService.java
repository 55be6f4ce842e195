/*
 * Asks a configured remote endpoint about a document envelope, then downloads its items one at a
 * time into a DownloadApplet. Both methods put envelope and sso (plus item for downloads) in a
 * JSON object, Base64-encode it as UTF-8 and append it to the URL configured for the download's
 * ambiente. They fetch it over an SSL context from Utils. getEnvelopeSize fills the total size,
 * document count and title, and replaces the envelope value that getEnvelopeItem later sends.
 */
package br.gov.am.sefaz.assinador.dk.service;

import br.gov.am.sefaz.assinador.dk.client.DownloadApplet;
import br.gov.am.sefaz.assinador.dk.config.ConfigBean;
import br.gov.am.sefaz.assinador.dk.exception.SistemaException;
import br.gov.am.sefaz.assinador.dk.util.Utils;
import br.gov.am.sefaz.util.http.Connection;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

public class StorageService {
    
    /**
     * Throwing here stops even reflective code from creating an instance; every member is static.
     */
    private StorageService(){
        throw new IllegalStateException("Utility class");
    }

    public static void getEnvelopeSize(DownloadApplet download) throws SistemaException {
        try{
            HashMap<String, String> obj = new HashMap<>();
            obj.put("envelope", download.getEnvelope());
            obj.put("sso", download.getSso());
            
            Gson gson = new GsonBuilder().create();
            String code = gson.toJson(obj);
            String code64 = Utils.base64EncodeUtf8(code);
            
            SSLContext sslsf = Utils.getSSLContext(null);
            
            ConfigBean cfg = new ConfigBean();
            String url = cfg.getUrl(download.getAmbiente(), "envelope-size") + code64;
            String retorno = Connection.getUrl(url, sslsf);

            // Resposta: tamanho total, quantidade de documentos, processo novo e envelope, um por linha
            String[] arr = retorno.split("\\n");
            // A first line of "-1" marks a server error whose text is on the second line; with no
            // second line the code carries on and stores "-1" as the size.
            if( "-1".equals(arr[0]) && arr.length > 1 ){
                throw new SistemaException(arr[1].trim());
            }

            download.setTamanhoTotal(arr[0]);
            download.setQtdDocs(arr[1]);
            String nrProcessoNovo = arr[2];
            // An empty or whitespace-only third line falls back to the current envelope as the
            // process number.
            if( nrProcessoNovo == null || nrProcessoNovo.trim().isEmpty() ){
                nrProcessoNovo = download.getEnvelope();
            }
            
            String titulo = download.getTitulo();
            // A title that is already set is kept; the process number only fills a missing one.
            if( titulo == null ){
                titulo = nrProcessoNovo;
            }
            

            download.setTitulo(titulo);
            // The fourth line becomes the envelope, trimmed so a stray carriage return or space is
            // not sent in later item requests.
            download.setEnvelope(arr[3].trim());
        } catch (Exception e) {
            // Every failure, including a reply with too few lines, is printed and rethrown wrapped
            // in SistemaException.
            e.printStackTrace();
            throw new SistemaException(e);
        }
    }

    public static void getEnvelopeItem(DownloadApplet download) throws SistemaException {
        try{
    		HashMap<String, Object> obj = new HashMap<>();
    		obj.put("envelope", download.getEnvelope());
    		obj.put("sso", download.getSso());
            // itemAtual selects which item this call fetches, so the caller advances it between
            // calls.
            obj.put("item", download.getItemAtual());

    		Gson gson = new GsonBuilder().create();
    		String code = gson.toJson(obj);
    		String code64 = Utils.base64EncodeUtf8(code);
    		
    		SSLContext sslsf = Utils.getSSLContext(null);
    		
    		ConfigBean cfg = new ConfigBean();
            String url = cfg.getUrl(download.getAmbiente(), "envelope-item") + code64;
            // The item is fetched as a file using the "pdf" argument and handed to
            // download.concat, which receives each item in call order.
            File baixado = Connection.getFile(url, sslsf, "pdf");
            download.concat(baixado);
        }catch (Exception e) {
            e.printStackTrace();
            throw new SistemaException(e);
        }
    }
}
