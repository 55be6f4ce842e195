/*
 * Plain data holder with an id, a linked TbSistema, a descricao and a coAtivo string, each read
 * and written through unchecked accessors.
 */
package br.gov.am.sefaz.assinador.dk.model;

public class Grupo {

	private Long idGrupo;

	private TbSistema tbSistema;

	private String descricao;

	/**
	 * A String here, whereas GrupoTipo holds its coAtivo as a Character.
	 */
	private String coAtivo;

	public Grupo() {
	}

	/**
	 * Sets only idGrupo; the rest stay null.
	 */
	public Grupo(Long idGrupo) {
		this.idGrupo = idGrupo;
	}

	public Grupo(Long idGrupo, TbSistema tbSistema, String descricao, String coAtivo) {
		this.idGrupo = idGrupo;
		this.tbSistema = tbSistema;
		this.descricao = descricao;
		this.coAtivo = coAtivo;
	}

	public Long getIdGrupo() {
		return this.idGrupo;
	}

	public void setIdGrupo(Long idGrupo) {
		this.idGrupo = idGrupo;
	}

	public TbSistema getTbSistema() {
		return this.tbSistema;
	}

	public void setTbSistema(TbSistema tbSistema) {
		this.tbSistema = tbSistema;
	}

	public String getDescricao() {
		return this.descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getCoAtivo() {
		return this.coAtivo;
	}

	public void setCoAtivo(String coAtivo) {
		this.coAtivo = coAtivo;
	}

}
