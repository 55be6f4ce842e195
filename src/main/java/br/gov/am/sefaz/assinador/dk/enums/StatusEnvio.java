/*
 * Lists the stages of sending a document, from loading through signing to content sent, coded 1 to
 * 6.
 */
package br.gov.am.sefaz.assinador.dk.enums;

public enum StatusEnvio {

    EM_CARREGAMENTO(1), CARREGADO(2), PAGINADO(3), ASSINADO(4), ENVIANDO_DOCUMENTO_ESPELHO(5), ENVIADO_CONTEUDO(6);

    private int status;

    private StatusEnvio(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

}
