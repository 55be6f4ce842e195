/*
 * Holds a document's verification code and CRC code, and builds the document's address under a
 * fixed base from them.
 */
package br.gov.am.sefaz.util.assinatura.util;

public class DocumentoDTO {

    private String cdCrc;

    private String cdVerificador;

    public DocumentoDTO() {

    }

    public DocumentoDTO(String cdCrc, String cdVerificador) {
        this.cdCrc = cdCrc;
        this.cdVerificador = cdVerificador;
    }

    /**
     * Needs cdVerificador, otherwise it returns an empty string. Verifier "ABC" with no CRC gives
     * base + "ABC"; adding CRC "1F" gives base + "ABC/1F".
     */
    public String montarUrlEdoc() {
        String baseUrl = "https://edoc.amazonas.am.gov.br/";
        if (cdVerificador == null) {
            return "";
        } else if (cdCrc == null ) {
            return baseUrl + this.cdVerificador;
        } else {
            return baseUrl + this.cdVerificador + "/" + this.cdCrc;
        }
    }

    public String getCdCrc() {
        return cdCrc;
    }

    public void setCdCrc(String cdCrc) {
        this.cdCrc = cdCrc;
    }

    public String getCdVerificador() {
        return cdVerificador;
    }

    public void setCdVerificador(String cdVerificador) {
        this.cdVerificador = cdVerificador;
    }

}
