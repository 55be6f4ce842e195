/*
 * Tracks one uploaded document through signing and sending: its type, name and path, the source
 * file, either a parsed PDF reader or a text body with its format, the signed output, and a status
 * that callers advance. Status and error message feed getSituacao, getEnvio and getErros, and
 * getDocumentoJson combines them with type, name, id and size into one JSON object. Both
 * constructors start at CARREGADO with primeiraAssinatura true and no document or result. copy
 * builds a second instance with its own reader and document copy.
 */
package br.gov.am.sefaz.assinador.dk.model;

import br.gov.am.sefaz.assinador.dk.enums.StatusEnvio;
import br.gov.am.sefaz.util.assinatura.enums.Formato;

import com.itextpdf.text.pdf.PdfReader;

import java.io.File;

import org.apache.commons.text.StringEscapeUtils;

public class PdfUpload {

	private TbTipo tipo;
	private String path;
	private String fileName;
	private PdfReader conteudo;
	private Documento documento;
	private File originalFile;
	private File conteudoAssinado;
	private StatusEnvio status;
	private boolean primeiraAssinatura;
	private RetornoDocumento resultadoDocumento;
	private Formato formato;
	/**
	 * txDocumento holds the body for non-PDF formats and txAssinado the signed bytes; copy passes
	 * on the same array, not a duplicate.
	 */
	private String txDocumento;
	private byte[] txAssinado;
	private String tamanho;
	private Long idDoc;
	private String msgErro;

	/**
	 * The mirror fields are set only through their setters and are not carried over by copy.
	 */
	private Documento documentoEspelho;
	private File conteudoEspelhoAssinado;
	private String hashDocOriginal;

	public PdfUpload(TbTipo tipo, File originalFile, String path, String fileName, PdfReader conteudo) {
		super();
		this.tipo = tipo;
		this.path = path;
		this.conteudo = conteudo;
		this.documento = null;
		this.fileName = fileName;
		this.status = StatusEnvio.CARREGADO;
		this.conteudoAssinado = null;
		this.resultadoDocumento = null;
		this.primeiraAssinatura = true;
		// The PDF constructor always fixes formato to PDF, so getQtdPaginas reads pages from
		// conteudo.
		this.formato = Formato.PDF;
		this.originalFile = originalFile;
		this.msgErro = null;
	}

	public PdfUpload(TbTipo tipo, File originalFile, String path, String fileName, String txDocumento,
			Formato formato) {
		super();
		this.tipo = tipo;
		this.path = path;
		this.conteudo = null;
		this.documento = null;
		this.fileName = fileName;
		this.status = StatusEnvio.CARREGADO;
		this.conteudoAssinado = null;
		this.resultadoDocumento = null;
		this.primeiraAssinatura = true;
		this.txDocumento = txDocumento;
		this.formato = formato;
		this.originalFile = originalFile;
		this.msgErro = null;
	}

	public TbTipo getTipo() {
		return tipo;
	}

	public void setTipo(TbTipo tipo) {
		this.tipo = tipo;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * PDF uploads report the reader's page count and every other format counts as one page; with
	 * formato PDF, conteudo must be non-null.
	 */
	public int getQtdPaginas() {
		return (this.formato == Formato.PDF ? this.conteudo.getNumberOfPages() : 1);
	}

	public PdfReader getConteudo() {
		return conteudo;
	}

	public void setConteudo(PdfReader conteudo) {
		this.conteudo = conteudo;
	}

	public Documento getDocumento() {
		return documento;
	}

	public void setDocumento(Documento documento) {
		this.documento = documento;
	}

	public StatusEnvio getStatus() {
		return status;
	}

	public void setStatus(StatusEnvio status) {
		this.status = status;
	}

	public File getConteudoAssinado() {
		return conteudoAssinado;
	}

	public void setConteudoAssinado(File documentoAssinado) {
		this.conteudoAssinado = documentoAssinado;
	}

	public RetornoDocumento getResultadoDocumento() {
		return resultadoDocumento;
	}

	public void setResultadoDocumento(RetornoDocumento resultadoDocumento) {
		this.resultadoDocumento = resultadoDocumento;
	}

	public boolean isPrimeiraAssinatura() {
		return primeiraAssinatura;
	}

	public void setPrimeiraAssinatura(boolean primeiraAssinatura) {
		this.primeiraAssinatura = primeiraAssinatura;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Formato getFormato() {
		return formato;
	}

	public void setFormato(Formato formato) {
		this.formato = formato;
	}

	public String getTxDocumento() {
		return txDocumento;
	}

	public void setTxDocumento(String txDocumento) {
		this.txDocumento = txDocumento;
	}

	public byte[] getTxAssinado() {
		return txAssinado;
	}

	public void setTxAssinado(byte[] txAssinado) {
		this.txAssinado = txAssinado;
	}

	public File getOriginalFile() {
		return originalFile;
	}

	public void setOriginalFile(File originalFile) {
		this.originalFile = originalFile;
	}

	public String getTamanho() {
		return tamanho;
	}

	public void setTamanho(String tamanho) {
		this.tamanho = tamanho;
	}

	public Long getIdDoc() {
		return idDoc;
	}

	public void setIdDoc(Long idDoc) {
		this.idDoc = idDoc;
	}

	public String getMsgErro() {
		return msgErro;
	}

	/**
	 * Whitespace-only messages are stored as null so they count as no error: setMsgErro("  ")
	 * makes getErros return "false" and getSituacao fall back to the status label.
	 */
	public void setMsgErro(String msgErro) {
		if (msgErro != null && msgErro.trim().isEmpty())
			msgErro = null;
		this.msgErro = msgErro;
	}

	public Documento getDocumentoEspelho() {
		return documentoEspelho;
	}

	public void setDocumentoEspelho(Documento documentoEspelho) {
		this.documentoEspelho = documentoEspelho;
	}

	public File getConteudoEspelhoAssinado() {
		return conteudoEspelhoAssinado;
	}

	public void setConteudoEspelhoAssinado(File conteudoEspelhoAssinado) {
		this.conteudoEspelhoAssinado = conteudoEspelhoAssinado;
	}

	public String getHashDocOriginal() {
		return hashDocOriginal;
	}

	public void setHashDocOriginal(String hashDocOriginal) {
		this.hashDocOriginal = hashDocOriginal;
	}

	/**
	 * An error message takes precedence, giving "Erro: " plus the message; otherwise CARREGADO and
	 * any status not listed read "Pendente de assinatura". status must be non-null for the switch.
	 */
	public String getSituacao() {
		String situacao;
		if (this.msgErro == null) {
			switch (this.status) {
			case PAGINADO:
				situacao = "Assinado...";
				break;
			case ENVIANDO_DOCUMENTO_ESPELHO:
				situacao = "Enviando documento espelho";
				break;
			case ASSINADO:
				situacao = "Assinado";
				break;
			case EM_CARREGAMENTO:
				situacao = "Carregando...";
				break;
			case ENVIADO_CONTEUDO:
				situacao = "Assinado e enviado";
				break;
			case CARREGADO:
			default:
				situacao = "Pendente de assinatura";
				break;
			}
		} else {
			situacao = new StringBuilder("Erro: ").append(this.msgErro).toString();
		}
		return situacao;
	}

	/**
	 * Returned as the text true or false because getDocumentoJson writes it unquoted as a JSON
	 * boolean.
	 */
	public String getErros() {
		if (this.msgErro == null) {
			return "false";
		}
		return "true";
	}

	/**
	 * PAGINADO gives 25%, ASSINADO 50%, ENVIADO_CONTEUDO 100%; every other status, including
	 * EM_CARREGAMENTO and ENVIANDO_DOCUMENTO_ESPELHO, gives 0%. Unlike getSituacao it ignores
	 * msgErro.
	 */
	public String getEnvio() {
		String envio;
		switch (this.status) {
		case PAGINADO:
			envio = "25%";
			break;
		case ENVIADO_CONTEUDO:
			envio = "100%";
			break;
		case ASSINADO:
			envio = "50%";
			break;
		default:
			envio = "0%";
		}
		return envio;
	}

	@Override
	public String toString() {
		return this.tipo.getDescricao();
	}

	/**
	 * A null fileName becomes an empty path, and id and tamanho go inside quotes unescaped, so a
	 * null id appears as "null". A fresh upload ends with "envio":"0%","erros":false. tipo must be
	 * non-null.
	 */
	public String getDocumentoJson() {
		String paths = "";
		if (this.fileName != null) {
			paths = this.fileName;
		}
		// The texts are HTML-escaped for the page and then escaped as JSON strings, so line breaks
		// and backslashes stay valid JSON.
		return new StringBuilder("{\"tipo\":\"")
				.append(StringEscapeUtils.escapeJson(StringEscapeUtils.escapeHtml4((this.getTipo().getDescricao())))).append("\",\"path\":\"")
				.append(StringEscapeUtils.escapeJson(StringEscapeUtils.escapeHtml4((paths)))).append("\",\"id\":\"").append(this.getIdDoc())
				.append("\",").append("\"tamanho\":\"").append(this.getTamanho()).append("\",\"situacao\":\"")
				.append(StringEscapeUtils.escapeJson(StringEscapeUtils.escapeHtml4((this.getSituacao()))))
				.append("\",\"envio\":\"").append(this.getEnvio()).append("\",\"erros\":").append(this.getErros())
				.append("}").toString();
	}

	/**
	 * Needs non-null conteudo and documento. Files, tamanho and txAssinado are passed as the same
	 * references, and resultadoDocumento is reset to null.
	 */
	public PdfUpload copy() {
		// The reader argument is null here and set on the next line; formato is forced to PDF
		// until setFormato below copies the real one.
		PdfUpload item = new PdfUpload(this.tipo, this.originalFile, this.path, this.fileName, null);
		item.setConteudo(new PdfReader(this.conteudo));
		item.setDocumento(this.documento.copy());
		item.setConteudoAssinado(this.conteudoAssinado);
		item.setStatus(this.status);
		item.setPrimeiraAssinatura(this.primeiraAssinatura);
		item.setResultadoDocumento(null);
		item.setFormato(this.formato);
		item.setTxDocumento(this.txDocumento);
		item.setTxAssinado(this.txAssinado);
		item.setTamanho(this.tamanho);
		item.setIdDoc(this.idDoc);
		item.setMsgErro(this.msgErro);
		item.setHashDocOriginal(this.hashDocOriginal);
		return item;
	}

}
