/*
 * Holds one signature record: an id, the Documento it belongs to, the nmResponsavel and
 * nrResponsavel strings, a date and an assinador string. Each field has a plain getter and setter
 * with no checks.
 */
package br.gov.am.sefaz.assinador.dk.model;

import java.util.Date;

public class Assinatura {

	private Integer id;

	private Documento documento;

	private String nmResponsavel;

	private String nrResponsavel;

	private Date dtAssinatura;

	private String assinador;

	/**
	 * Leaves every field null.
	 */
	public Assinatura() {
	}

	/**
	 * The int is boxed into the Integer id; the other fields stay null.
	 */
	public Assinatura(int id) {
		this.id = id;
	}

	/**
	 * Stores each argument as given, including nulls and the Documento and Date references
	 * themselves.
	 */
	public Assinatura(Integer id, Documento documento, String nmResponsavel, String nrResponsavel, Date dtAssinatura,
			String assinador) {
		this.id = id;
		this.documento = documento;
		this.nmResponsavel = nmResponsavel;
		this.nrResponsavel = nrResponsavel;
		this.dtAssinatura = dtAssinatura;
		this.assinador = assinador;
	}

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Documento getDocumento() {
		return this.documento;
	}

	public void setDocumento(Documento documento) {
		this.documento = documento;
	}

	public String getNmResponsavel() {
		return this.nmResponsavel;
	}

	public void setNmResponsavel(String nmResponsavel) {
		this.nmResponsavel = nmResponsavel;
	}

	public String getNrResponsavel() {
		return this.nrResponsavel;
	}

	public void setNrResponsavel(String nrResponsavel) {
		this.nrResponsavel = nrResponsavel;
	}

	public Date getDtAssinatura() {
		return this.dtAssinatura;
	}

	public void setDtAssinatura(Date dtAssinatura) {
		this.dtAssinatura = dtAssinatura;
	}

	public String getAssinador() {
		return assinador;
	}

	public void setAssinador(String assinador) {
		this.assinador = assinador;
	}

}
