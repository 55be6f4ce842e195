/*
 * Links a Grupo to a TbTipo under its own idGrupoTipo, with coAtivo and coObrigatorio held as
 * nullable Character values. Its accessors store and return references without checks.
 */
package br.gov.am.sefaz.assinador.dk.model;

public class GrupoTipo {

	private Long idGrupoTipo;
	private Grupo grupo;
	private TbTipo tbTipo;
	/**
	 * Character rather than char, so an unset flag reads as null, and unboxing it to char then
	 * throws NullPointerException.
	 */
	private Character coAtivo;
	private Character coObrigatorio;

	public GrupoTipo() {
	}

	/**
	 * Sets only the id; grupo, tbTipo and both flags stay null.
	 */
	public GrupoTipo(Long idGrupoTipo) {
		this.idGrupoTipo = idGrupoTipo;
	}

	/**
	 * Keeps the Grupo and TbTipo references as passed, so they are shared with the caller.
	 */
	public GrupoTipo(Long idGrupoTipo, Grupo grupo, TbTipo tbTipo, Character coAtivo, Character coObrigatorio) {
		this.idGrupoTipo = idGrupoTipo;
		this.grupo = grupo;
		this.tbTipo = tbTipo;
		this.coAtivo = coAtivo;
		this.coObrigatorio = coObrigatorio;
	}

	public Long getIdGrupoTipo() {
		return this.idGrupoTipo;
	}

	public void setIdGrupoTipo(Long idGrupoTipo) {
		this.idGrupoTipo = idGrupoTipo;
	}

	public Grupo getGrupo() {
		return this.grupo;
	}

	public void setGrupo(Grupo grupo) {
		this.grupo = grupo;
	}

	public TbTipo getTbTipo() {
		return this.tbTipo;
	}

	public void setTbTipo(TbTipo tbTipo) {
		this.tbTipo = tbTipo;
	}

	public Character getCoAtivo() {
		return this.coAtivo;
	}

	public void setCoAtivo(Character coAtivo) {
		this.coAtivo = coAtivo;
	}

	public Character getCoObrigatorio() {
		return this.coObrigatorio;
	}

	public void setCoObrigatorio(Character coObrigatorio) {
		this.coObrigatorio = coObrigatorio;
	}

}
