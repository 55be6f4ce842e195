/*
 * Carries a temporary envelope id, process and interested-party numbers and a classification id,
 * plus an outcome made of an inclusion flag and error and success messages. The four-argument
 * constructor starts msgErro as an empty string and incluido as false, while the no-argument one
 * leaves msgErro null, so code reading msgErro must handle both an empty and a null value.
 */
package br.gov.am.sefaz.assinador.dk.model;

import java.io.Serializable;

public class RetornoProcesso implements Serializable {

	private static final long serialVersionUID = 1L;

	private String envelopeTmp;
	private String nrProcesso;
	private String nrInteressado;
	private Long idClassificacao;
	private String msgErro;
	private boolean incluido;
	private String msgSuccess;

	public RetornoProcesso() {
		super();
	}

	public RetornoProcesso(String envelopeTmp, String nrProcesso, String nrInteressado, Long idClassificacao) {
		super();
		this.envelopeTmp = envelopeTmp;
		this.nrProcesso = nrProcesso;
		this.nrInteressado = nrInteressado;
		this.idClassificacao = idClassificacao;
		this.msgErro = "";
		this.incluido = false;
	}

	/**
	 * Returns true only when envelopeTmp and nrInteressado are non-null and non-empty and
	 * idClassificacao is non-null; nrProcesso is not checked. For example, an envelope and
	 * interested party with a null idClassificacao give false.
	 */
	public boolean seDadosIncompletos() {
		if (this.envelopeTmp == null || this.envelopeTmp.equals(""))
			return false;

		if (this.nrInteressado == null || this.nrInteressado.equals(""))
			return false;

		if (this.idClassificacao == null)
			return false;

		return true;
	}

	public String getEnvelopeTmp() {
		return envelopeTmp;
	}

	public void setEnvelopeTmp(String envelopeTmp) {
		this.envelopeTmp = envelopeTmp;
	}

	public String getNrProcesso() {
		return nrProcesso;
	}

	public void setNrProcesso(String nrProcesso) {
		this.nrProcesso = nrProcesso;
	}

	public String getNrInteressado() {
		return nrInteressado;
	}

	public void setNrInteressado(String nrInteressado) {
		this.nrInteressado = nrInteressado;
	}

	public Long getIdClassificacao() {
		return idClassificacao;
	}

	public void setIdClassificacao(Long idClassificacao) {
		this.idClassificacao = idClassificacao;
	}

	public String getMsgErro() {
		return msgErro;
	}

	public void setMsgErro(String msgErro) {
		this.msgErro = msgErro;
	}

	public boolean getIncluido() {
		return incluido;
	}

	public void setIncluido(boolean incluido) {
		this.incluido = incluido;
	}

	public String getMsgSuccess() {
		return msgSuccess;
	}

	public void setMsgSuccess(String msgSuccess) {
		this.msgSuccess = msgSuccess;
	}

	@Override
	public String toString() {
		return new StringBuilder("RetornoProcesso [envelopeTmp=").append(envelopeTmp).append(", nrProcesso=").append(nrProcesso)
				.append(", nrInteressado=").append(nrInteressado).append(", idClassificacao=").append(idClassificacao)
				.append(", msgErro=").append(msgErro).append(", incluido=").append(incluido).append(", msgSuccess=").append(msgSuccess)
				.append("]").toString();
	}

}
