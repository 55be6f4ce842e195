/*
 * Holds a response body and an optional content type, and turns them into a raw HTTP/1.0 200
 * response whose header block and body share one byte array. The RetornoJson constructor sets the
 * type to JSON. getContentResponse then chooses JSONP, the stored type, or no Content-Type header
 * at all.
 */
package br.gov.am.sefaz.assinador.dk.dto;

import br.gov.am.sefaz.assinador.dk.model.RetornoJson;
import br.gov.am.sefaz.assinador.dk.model.UrlReq;

public class RetornoWebDTO {

    private String content;
    private String contentType;

    /**
     * With no content type, the response omits Content-Type unless a valid callback makes it
     * JSONP.
     */
    public RetornoWebDTO(String content) {
        this.content = content;
        this.contentType = null;
    }

    public RetornoWebDTO(String content, String contentType) {
        this.content = content;
        this.contentType = contentType;
    }

    public RetornoWebDTO(RetornoJson retorno) {
        this.content = retorno.toJson();
        this.contentType = "application/json";
    }

    public byte[] getContentResponse(UrlReq urlReq) {
        StringBuilder header = new StringBuilder();
        StringBuilder content = new StringBuilder();
        String callback = urlReq != null ? urlReq.getParams().get("callback") : null;
        header.append("HTTP/1.0 200 OK\r\n");
        // com callback a resposta e devolvida como JSONP; only a dotted name, as RetornoJson
        // accepts, is written before the "(", and any other text gives plain JSON
        if (callback != null && callback.matches(RetornoJson.ER_CALLBACK)) {
            content.append(callback).append("(").append(this.content).append(")");
            header.append("Content-Type").append(": ").append("application/javascript").append("\r\n");
        } else if (this.contentType != null) {
            content.append(this.content);
            header.append("Content-Type").append(": ").append(this.contentType).append("\r\n");
        } else {
            content.append(this.content);
        }
        // The CORS header is written on every path, and its trailing blank line ends the header
        // block before the body.
        header.append("Access-Control-Allow-Origin").append(":").append("*").append("\r\n\r\n");

        StringBuilder retorno = new StringBuilder();
        retorno.append(header).append(content);
        // getBytes uses the platform default charset, so how non-ASCII content is encoded depends
        // on the JVM's setting.
        return retorno.toString().getBytes();
    }

}
