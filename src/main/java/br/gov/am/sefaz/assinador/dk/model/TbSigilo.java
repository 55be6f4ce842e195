/*
 * Serializable pair of an idSigilo and a description, with a no-argument constructor and one that
 * sets both fields.
 */
package br.gov.am.sefaz.assinador.dk.model;

import java.io.Serializable;

public class TbSigilo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Integer, so it stays null until set.
	 */
	private Integer idSigilo;
	private String descricao;

	public TbSigilo() {
		super();
	}

	public TbSigilo(Integer idSigilo, String descricao) {
		super();
		this.idSigilo = idSigilo;
		this.descricao = descricao;
	}

	public Integer getIdSigilo() {
		return idSigilo;
	}

	public void setIdSigilo(Integer idSigilo) {
		this.idSigilo = idSigilo;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

}
