package br.gov.am.sefaz.assinador.dk.model;

import br.gov.am.sefaz.assinador.dk.enums.Ambiente;
import br.gov.am.sefaz.util.assinatura.enums.Formato;
import br.gov.am.sefaz.util.assinatura.util.DocumentoDTO;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

public class Documento {

	/**
	 * BigDecimal equals also compares scale, so 1.0 and 1.00 differ under equals but match under
	 * compareTo.
	 */
	private BigDecimal idDocumento;

	private TbSigilo tbSigilo;

	private String tipo;

	private String sistema;

	/**
	 * Holds the caller's array reference; getConteudo returns that same array, so edits made
	 * through either side are shared.
	 */
	private byte[] conteudo;

	private String assinado;

	private Date dataAssinatura;

	private String envelope;

	private String nomeAssinatura;

	private String nomeArquivo;

	private String idUsuario;

	private String codigoVerificador;

	private Integer qtdPaginas;

	private Date dataInclusao;

	private Integer numPaginaInicial;

	private String idUsuarioExclusao;

	private Date dataExclusao;

	/**
	 * Primitive, so unlike csUsuario it cannot be null.
	 */
	private char csExcluido;

	private Integer idTipo;

	private Character csUsuario;

	/**
	 * Defaults to Formato.PDF in both constructors. setFormato can replace it, including with
	 * null.
	 */
	private Formato formato;

	private Long nrTamanho;

	private Ambiente ambienteDoc;

	private String cdCrc;

	public Documento() {
		this.formato = Formato.PDF;
	}

	/**
	 * Sets these seven fields plus the PDF formato; every other object field stays null.
	 */
	public Documento(BigDecimal idDocumento, TbSigilo tbSigilo, String tipo, String sistema, String assinado,
			Date dataInclusao, char csExcluido) {
		this.idDocumento = idDocumento;
		this.tbSigilo = tbSigilo;
		this.tipo = tipo;
		this.sistema = sistema;
		this.assinado = assinado;
		this.dataInclusao = dataInclusao;
		this.csExcluido = csExcluido;
		this.formato = Formato.PDF;
	}

	public BigDecimal getIdDocumento() {
		return this.idDocumento;
	}

	public void setIdDocumento(BigDecimal idDocumento) {
		this.idDocumento = idDocumento;
	}

	public TbSigilo getTbSigilo() {
		return this.tbSigilo;
	}

	public void setTbSigilo(TbSigilo tbSigilo) {
		this.tbSigilo = tbSigilo;
	}

	public String getTipo() {
		return this.tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getSistema() {
		return this.sistema;
	}

	public void setSistema(String sistema) {
		this.sistema = sistema;
	}

	public String getAssinado() {
		return this.assinado;
	}

	public void setAssinado(String assinado) {
		this.assinado = assinado;
	}

	public Date getDataAssinatura() {
		return this.dataAssinatura;
	}

	public void setDataAssinatura(Date dataAssinatura) {
		this.dataAssinatura = dataAssinatura;
	}

	public String getEnvelope() {
		return this.envelope;
	}

	public void setEnvelope(String envelope) {
		this.envelope = envelope;
	}

	public String getNomeAssinatura() {
		return this.nomeAssinatura;
	}

	public void setNomeAssinatura(String nomeAssinatura) {
		this.nomeAssinatura = nomeAssinatura;
	}

	public String getNomeArquivo() {
		return this.nomeArquivo;
	}

	public void setNomeArquivo(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}

	public String getIdUsuario() {
		return this.idUsuario;
	}

	public void setIdUsuario(String idUsuario) {
		this.idUsuario = idUsuario;
	}

	public String getCodigoVerificador() {
		return this.codigoVerificador;
	}

	public void setCodigoVerificador(String codigoVerificador) {
		this.codigoVerificador = codigoVerificador;
	}

	public Integer getQtdPaginas() {
		return this.qtdPaginas;
	}

	public void setQtdPaginas(Integer qtdPaginas) {
		this.qtdPaginas = qtdPaginas;
	}

	public Date getDataInclusao() {
		return this.dataInclusao;
	}

	public void setDataInclusao(Date dataInclusao) {
		this.dataInclusao = dataInclusao;
	}

	public Integer getNumPaginaInicial() {
		return this.numPaginaInicial;
	}

	public void setNumPaginaInicial(Integer numPaginaInicial) {
		this.numPaginaInicial = numPaginaInicial;
	}

	public String getIdUsuarioExclusao() {
		return this.idUsuarioExclusao;
	}

	public void setIdUsuarioExclusao(String idUsuarioExclusao) {
		this.idUsuarioExclusao = idUsuarioExclusao;
	}

	public Date getDataExclusao() {
		return this.dataExclusao;
	}

	public void setDataExclusao(Date dataExclusao) {
		this.dataExclusao = dataExclusao;
	}

	/**
	 * Returns the zero character if no constructor argument or setter ever supplied a value.
	 */
	public char getCsExcluido() {
		return this.csExcluido;
	}

	public void setCsExcluido(char csExcluido) {
		this.csExcluido = csExcluido;
	}

	public Integer getIdTipo() {
		return this.idTipo;
	}

	public void setIdTipo(Integer idTipo) {
		this.idTipo = idTipo;
	}

	public Character getCsUsuario() {
		return this.csUsuario;
	}

	public void setCsUsuario(Character csUsuario) {
		this.csUsuario = csUsuario;
	}

	public byte[] getConteudo() {
		return this.conteudo;
	}

	public void setConteudo(byte[] conteudo) {
		this.conteudo = conteudo;
	}

	public Formato getFormato() {
		return this.formato;
	}

	public void setFormato(Formato formato) {
		this.formato = formato;
	}

	public Long getNrTamanho() {
		return this.nrTamanho;
	}

	public void setNrTamanho(Long nrTamanho) {
		this.nrTamanho = nrTamanho;
	}

	public Ambiente getAmbienteDoc() {
		return this.ambienteDoc;
	}

	public void setAmbienteDoc(Ambiente ambienteDoc) {
		this.ambienteDoc = ambienteDoc;
	}

	/**
	 * Shallow copy: the new object shares conteudo, the Date objects and tbSigilo with this one,
	 * so changing their contents affects both. nrTamanho, ambienteDoc and cdCrc are not passed on
	 * and stay null in the copy.
	 */
	public Documento copy() {
		// Starts from the no-arg constructor, so formato is first PDF and is then overwritten with
		// this.formato.
		Documento retorno = new Documento();
		retorno.setIdDocumento(this.idDocumento);
		retorno.setTbSigilo(this.tbSigilo);
		retorno.setTipo(this.tipo);
		retorno.setSistema(this.sistema);
		retorno.setConteudo(this.conteudo);
		retorno.setAssinado(this.assinado);
		retorno.setDataAssinatura(this.dataAssinatura);
		retorno.setEnvelope(this.envelope);
		retorno.setNomeAssinatura(this.nomeAssinatura);
		retorno.setNomeArquivo(this.nomeArquivo);
		retorno.setIdUsuario(this.idUsuario);
		retorno.setCodigoVerificador(this.codigoVerificador);
		retorno.setQtdPaginas(this.qtdPaginas);
		retorno.setDataInclusao(this.dataInclusao);
		retorno.setNumPaginaInicial(this.numPaginaInicial);
		retorno.setIdUsuarioExclusao(this.idUsuarioExclusao);
		retorno.setDataExclusao(this.dataExclusao);
		retorno.setCsExcluido(this.csExcluido);
		retorno.setIdTipo(this.idTipo);
		retorno.setCsUsuario(this.csUsuario);
		retorno.setFormato(this.formato);
		return retorno;
	}

	@Override
	public String toString() {
		// Lists every field but nrTamanho and ambienteDoc. Arrays.toString prints each byte of
		// conteudo, e.g. three bytes give [1, 2, 3], so the text grows with the content; a null
		// array prints as null.
		return new StringBuilder("Documento [idDocumento=").append(this.idDocumento).append(", tbSigilo=")
			.append(this.tbSigilo).append(", tipo=").append(this.tipo).append(", sistema=").append(this.sistema)
			.append(", conteudo=").append(Arrays.toString(this.conteudo)).append(", assinado=").append(this.assinado)
			.append(", dataAssinatura=").append(this.dataAssinatura).append(", envelope=").append(this.envelope)
			.append(", nomeAssinatura=").append(this.nomeAssinatura).append(", nomeArquivo=").append(this.nomeArquivo)
			.append(", idUsuario=").append(this.idUsuario).append(", codigoVerificador=").append(this.codigoVerificador)
			.append(", qtdPaginas=").append(this.qtdPaginas).append(", dataInclusao=").append(this.dataInclusao)
			.append(", numPaginaInicial=").append(this.numPaginaInicial).append(", idUsuarioExclusao=")
			.append(this.idUsuarioExclusao).append(", dataExclusao=").append(this.dataExclusao)
			.append(", csExcluido=").append(this.csExcluido).append(", idTipo=").append(this.idTipo)
			.append(", csUsuario=").append(this.csUsuario).append(", formato=").append(this.formato)
			.append(", cdCrc=").append(this.cdCrc).append("]").toString();
	}

	public String getCdCrc() {
		return this.cdCrc;
	}

	public void setCdCrc(String cdCrc) {
		this.cdCrc = cdCrc;
	}

	/**
	 * Passes cdCrc first and codigoVerificador second; either is null if never set.
	 */
	public DocumentoDTO toDocumentoDTO() {
		return new DocumentoDTO(this.cdCrc, this.codigoVerificador);
	}

}
