package br.gov.am.sefaz.assinador.dk.model;

import java.io.Serializable;

/**
 * Sistema de origem de um tipo de documento ou grupo, preenchido pelo Gson a partir do servidor.
 */
public class TbSistema implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer idSistema;
	private String descricao;

}
