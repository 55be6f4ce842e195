package br.gov.am.sefaz.util.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Chamadas aos serviços do servidor de documentos. Os POST são multipart/form-data, uma parte de
 * texto por entrada de params, com o tipo dado em paramsType. Um SSLContext nulo usa o padrão; um
 * timeout nulo não limita a espera. Uma resposta com status de erro lança IOException.
 */
public class Connection {

    private static final String EXTENSAO_PADRAO = "pdf";

    private Connection() {
    }

    public static String sendPost(String url, Map<String, String> params, Map<String, ContentType> paramsType,
            SSLContext sslContext, Integer timeout) throws IOException {
        return sendFilePost(url, params, paramsType, null, null, sslContext, timeout);
    }

    public static String sendFilePost(String url, Map<String, String> params, Map<String, ContentType> paramsType,
            String fileParam, File file, SSLContext sslContext, Integer timeout) throws IOException {
        return executar(post(url, params, paramsType, fileParam, file), sslContext, timeout, Connection::lerTexto);
    }

    public static File getFile(String url, Map<String, String> params, Map<String, ContentType> paramsType,
            SSLContext sslContext, Integer timeout) throws IOException {
        return getFile(url, params, paramsType, sslContext, EXTENSAO_PADRAO, timeout);
    }

    public static File getFile(String url, Map<String, String> params, Map<String, ContentType> paramsType,
            SSLContext sslContext, String extension, Integer timeout) throws IOException {
        return executar(post(url, params, paramsType, null, null), sslContext, timeout, entity -> gravarArquivo(entity, extension));
    }

    public static String getUrl(String url, SSLContext sslContext) throws IOException {
        return executar(new HttpGet(url), sslContext, null, Connection::lerTexto);
    }

    public static File getFile(String url, SSLContext sslContext, String extension) throws IOException {
        return executar(new HttpGet(url), sslContext, null, entity -> gravarArquivo(entity, extension));
    }

    private static HttpPost post(String url, Map<String, String> params, Map<String, ContentType> paramsType,
            String fileParam, File file) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                ContentType tipo = paramsType == null ? null : paramsType.get(param.getKey());
                builder.addTextBody(param.getKey(), param.getValue(), tipo == null ? ContentType.TEXT_PLAIN : tipo);
            }
        }
        if (fileParam != null && file != null) {
            builder.addBinaryBody(fileParam, file);
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(builder.build());
        return post;
    }

    private static <T> T executar(HttpUriRequest request, SSLContext sslContext, Integer timeout, Leitor<T> leitor) throws IOException {
        HttpClientBuilder builder = HttpClients.custom();
        if (sslContext != null) {
            builder.setSSLContext(sslContext);
        }
        if (timeout != null) {
            builder.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
        }
        try (CloseableHttpClient client = builder.build(); CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            if (status >= 400) {
                String corpo = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                throw new IOException(new StringBuilder().append(response.getStatusLine()).append(": ").append(corpo).toString());
            }
            return leitor.ler(response.getEntity());
        }
    }

    private static String lerTexto(HttpEntity entity) throws IOException {
        return entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
    }

    private static File gravarArquivo(HttpEntity entity, String extension) throws IOException {
        File file = File.createTempFile("tmp_", "." + extension);
        try (OutputStream out = new FileOutputStream(file)) {
            if (entity != null) {
                entity.writeTo(out);
            }
        }
        return file;
    }

    private interface Leitor<T> {
        T ler(HttpEntity entity) throws IOException;
    }
}
