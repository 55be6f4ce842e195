/*
 * Package-private holder for one document's result: a verifier code, whether the document was
 * included, and a message. RetornoDocumento creates it in its constructor and reads or changes it
 * through isIncluido, getMensagem and setMensagemErro.
 */
package br.gov.am.sefaz.assinador.dk.model;

import java.io.Serializable;

class RetornoResultado implements Serializable {

    private static final long serialVersionUID = 1L;

    private String codVerificador;
    private boolean incluido;
    private String msg;

    public RetornoResultado(String codVerificador, boolean incluido, String msg) {
        super();
        this.codVerificador = codVerificador;
        this.incluido = incluido;
        this.msg = msg;
    }

    public String getCodVerificador() {
        return codVerificador;
    }

    public void setCodVerificador(String codVerificador) {
        this.codVerificador = codVerificador;
    }

    public boolean isIncluido() {
        return incluido;
    }

    public void setIncluido(boolean incluido) {
        this.incluido = incluido;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

}
