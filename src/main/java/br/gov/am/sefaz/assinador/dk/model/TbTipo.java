/*
 * Serializable document type with an id, an owning TbSistema, a description and an obrigatorio
 * flag; its display text is the HTML-escaped description, marked when required.
 */
package br.gov.am.sefaz.assinador.dk.model;

import java.io.Serializable;

import org.apache.commons.text.StringEscapeUtils;

public class TbTipo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private TbSistema tbSistema;
	private String descricao;
	private boolean obrigatorio;

	public TbTipo() {
		super();
	}

	public TbTipo(Integer id) {
		super();
		this.id = id;
	}

	public TbTipo(Integer id, String descricao) {
		super();
		this.id = id;
		this.descricao = descricao;
	}

	public TbTipo(Integer id, TbSistema tbSistema, String descricao) {
		super();
		this.id = id;
		this.tbSistema = tbSistema;
		this.descricao = descricao;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public TbSistema getTbSistema() {
		return tbSistema;
	}

	public void setTbSistema(TbSistema tbSistema) {
		this.tbSistema = tbSistema;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public boolean isObrigatorio() {
		return obrigatorio;
	}

	public void setObrigatorio(boolean obrigatorio) {
		this.obrigatorio = obrigatorio;
	}

	/**
	 * Appends " (Obrigatório)" when obrigatorio and then HTML-escapes the whole text, so "Nota &
	 * Recibo" gives "Nota &amp; Recibo (Obrigat&oacute;rio)". toString returns this escaped form,
	 * while PdfUpload reads getDescricao raw and escapes it itself.
	 */
	public String getDescricaoCombo() {
		String txt = this.descricao;
		if (this.obrigatorio)
			txt += " (Obrigatório)";
		return StringEscapeUtils.escapeHtml4(txt);
	}

	@Override
	public String toString() {
		return getDescricaoCombo();
	}

}
