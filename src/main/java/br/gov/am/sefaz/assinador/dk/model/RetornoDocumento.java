/*
 * Holds one document's outcome within an envelope: file name, type and envelope id, with the
 * verifier code, inclusion flag and message kept in a RetornoResultado that the constructor always
 * creates. isIncluido, getMensagem and setMensagemErro read and write that inner object, so
 * resultado must stay non-null after any setResultado call.
 */
package br.gov.am.sefaz.assinador.dk.model;

import java.io.Serializable;

public class RetornoDocumento implements Serializable {

    private static final long serialVersionUID = 1L;

    private String arquivo;
    private String tipo;
    private String envelope;
    private RetornoResultado resultado;

    public RetornoDocumento(String arquivo, String tipo, String envelope, String codVerificador, boolean incluido, String msg) {
        super();
        this.arquivo = arquivo;
        this.tipo = tipo;
        this.envelope = envelope;
        this.resultado = new RetornoResultado(codVerificador, incluido, msg);
    }
    
    /**
     * Marks the document as not included and records msg as the reason.
     */
    public void setMensagemErro(String msg)
    {
    	this.resultado.setIncluido(false);
    	this.resultado.setMsg(msg);	
    }
    
    public boolean isIncluido()
	{
    	return this.resultado.isIncluido();
	}
	
	public String getMensagem()
	{
		return this.resultado.getMsg();
	}

    public String getArquivo() {
        return arquivo;
    }

    public void setArquivo(String arquivo) {
        this.arquivo = arquivo;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getEnvelope() {
        return envelope;
    }

    public void setEnvelope(String envelope) {
        this.envelope = envelope;
    }

    public RetornoResultado getResultado() {
        return resultado;
    }

    public void setResultado(RetornoResultado resultado) {
        this.resultado = resultado;
    }

}
