/*
 * Collects the per-document results of one envelope, with an overall success flag that starts
 * false and an error message that starts null.
 */
package br.gov.am.sefaz.assinador.dk.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RetornoEnvelope implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private boolean sucesso;
	private String msgErro;
	private String envelope;
	private List<RetornoDocumento> documentos;
	
	public RetornoEnvelope(String envelope)
	{
		super();
		this.sucesso = false;
		this.msgErro = null;
		this.envelope = envelope;
		this.documentos = new ArrayList<RetornoDocumento>();
	}
	
	/**
	 * Builds the RetornoDocumento with this envelope's own id, so every document added this way
	 * carries the same envelope.
	 */
	public void addDocumento(String arquivo, String tipo, String codVerificador, boolean incluido, String msg)
	{
		this.documentos.add(new RetornoDocumento(arquivo, tipo, this.envelope, codVerificador, incluido, msg));
	}
	
	/**
	 * The given result is added as is, keeping whatever envelope it already has.
	 */
	public void addDocumento(RetornoDocumento rd)
	{
		this.documentos.add(rd);
	}

	public boolean isSucesso() {
		return sucesso;
	}

	public void setSucesso(boolean sucesso) {
		this.sucesso = sucesso;
	}

	public String getMsgErro() {
		return msgErro;
	}

	public void setMsgErro(String msgErro) {
		this.msgErro = msgErro;
	}
	
}
