/*
 * Merges downloaded PDF files, in the order they arrive, into one temporary PDF and then opens
 * that PDF with the system's default program. The constructor reads the request parameters,
 * creates the temporary file and opens a PdfCopy over it. Each concat call appends every page of
 * one downloaded file, adds its byte length to tamanhoAtual and deletes the downloaded file. When
 * the item being appended equals qtdDocs, the output is closed and terminou becomes true. So
 * setQtdDocs must be called before the last concat.
 */
package br.gov.am.sefaz.assinador.dk.client;

import br.gov.am.sefaz.assinador.dk.exception.SistemaException;
import br.gov.am.sefaz.assinador.dk.model.UrlReq;
import br.gov.am.sefaz.assinador.dk.util.Utils;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.BadPdfFormatException;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DownloadApplet {
	/**
	 * Shared counter for every instance. The first object gets seqId 1, the next gets 2, and so
	 * on.
	 */
	private static Long seqAtual = 1L;
	private Long seqId;
	private File fileTmp;
	private String ambiente;
	private String sso;
	private String titulo;
	private String envelope;
	private Long tamanhoTotal;
	private Long tamanhoAtual;
	private int qtdDocs;
	private int itemAtual;

	private PdfCopy pdfcopy;
	private Document document;
	
	private boolean terminou;
	
	public DownloadApplet(UrlReq params) throws IOException, DocumentException {
		this.seqId = seqAtual++;
		// Cria um arquivo temporario para escrever os pdf
		this.fileTmp = File.createTempFile("tmp_", ".pdf");
		
		String paramEnvelope = null;
		String envelope64 = params.getParams().get("envelope64");
		// The base64 parameter wins. The URL-decoded plain parameter is used only when envelope64
		// is absent or decodes to null.
		if(envelope64!=null) paramEnvelope = Utils.base64Decode(envelope64);
		if(paramEnvelope==null) {
			paramEnvelope = params.getParams().get("envelope");
			if(paramEnvelope!=null) paramEnvelope = URLDecoder.decode( paramEnvelope, StandardCharsets.UTF_8.name() );
		}
		
		this.envelope = paramEnvelope;
		this.ambiente = params.getParams().get("ambiente");
		this.sso = params.getParams().get("sso");
		
		String paramTitulo = null;
		String titulo64 = params.getParams().get("titulo64");
		if(titulo64!=null) paramTitulo = Utils.base64Decode(titulo64);
		if(paramTitulo==null) {
			paramTitulo = params.getParams().get("titulo");
			if(paramTitulo!=null) paramTitulo = URLDecoder.decode( paramTitulo, StandardCharsets.UTF_8.name() );
		}
		
		this.titulo = paramTitulo;
		// Normalised so later comparisons ignore case and spaces, for example " PROD " becomes
		// "prod".
		if(this.ambiente!=null) this.ambiente = this.ambiente.trim().toLowerCase();
		this.tamanhoTotal = 0L;
		this.tamanhoAtual = 0L;
		this.qtdDocs = 0;
		this.itemAtual = 1;
		this.terminou = false;
	
		// No field keeps this stream. Only the PdfCopy holds it, so closeFp is the only way to
		// finish the file.
		FileOutputStream fos = new FileOutputStream(this.fileTmp);
		this.document = new Document();
		this.pdfcopy = new PdfCopy(this.document, fos);
		// The document has to be open before concat can add pages through pdfcopy.
		this.document.open();
	}
	public Long getSeqId() {
		return seqId;
	}
	public File getFileTmp() {
		return fileTmp;
	}
	public String getEnvelope() {
		return envelope;
	}
	public void setEnvelope(String envelope) {
		this.envelope = envelope;
	}
	public String getAmbiente() {
		return ambiente;
	}
	public String getSso() {
		return sso;
	}
	public String getTitulo() {
		return titulo;
	}
	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}
	public Long getTamanhoTotal() {
		return tamanhoTotal;
	}
	public void setTamanhoTotal(Long tamanhoTotal) {
		this.tamanhoTotal = tamanhoTotal;
	}
	public void setTamanhoTotal(String tamanhoTotal) {
		// Throws NumberFormatException for null or non-numeric text, and the field then keeps its
		// old value.
		this.tamanhoTotal = Long.parseLong(tamanhoTotal);
	}
	public Long getTamanhoAtual() {
		return tamanhoAtual;
	}
	public int getQtdDocs() {
		return qtdDocs;
	}
	public void setQtdDocs(int qtdDocs) {
		this.qtdDocs = qtdDocs;
	}
	public void setQtdDocs(String qtdDocs) {
		this.qtdDocs = Integer.parseInt(qtdDocs);
	}
	public int getItemAtual() {
		return itemAtual;
	}
	public void setItemAtual(int itemAtual) {
		this.itemAtual = itemAtual;
	}
	
	public boolean isTerminou() {
		return terminou;
	}
	private void incItem() {
		this.itemAtual++;
	}
	private void addSize(long tamanho) {
		this.tamanhoAtual = this.tamanhoAtual + tamanho;
	}
	/**
	 * Concatena o documento
	 * @param baixado
	 * @throws IOException
	 * @throws BadPdfFormatException
	 */
	public void concat(File baixado) throws IOException, BadPdfFormatException {
		PdfReader pr = null;
		try {
			pr = Utils.getPdfReaderSemAssinatura(baixado);
			
			// The length is read before the reader is freed and closed, and it is added only after
			// every page was copied.
			long fl = pr.getFileLength();
			// Loop over the pages and add them to the output
			for(int i = 1 ; i <= pr.getNumberOfPages() ; i++) {
				// PdfReader numbers pages from 1, which is why the loop runs up to
				// getNumberOfPages inclusive.
				this.pdfcopy.addPage(this.pdfcopy.getImportedPage( pr, i ));
			}
			// free the reader in the copy
			this.pdfcopy.freeReader(pr);
			
			this.addSize(fl);
			
			// With qtdDocs 3, the third call finds itemAtual == 3, closes the output and sets
			// terminou, and itemAtual then becomes 4. With qtdDocs still 0, the output is never
			// closed here.
			if(this.itemAtual==this.qtdDocs) {
				this.closeFp();
				this.terminou = true;
			}
			
			this.incItem();
		}finally {
			// The reader is closed even when copying fails. In that case the exception skips the
			// deletion below, so the downloaded file stays on disk.
			if(pr!=null)pr.close();
		}
		try {
			// A failed deletion is only logged, so a successful append is still reported as done.
			Files.deleteIfExists(Paths.get(baixado.getAbsolutePath()));
		}catch(Exception e) {
			Logger.getLogger(DownloadApplet.class.getName()).log( Level.SEVERE, null, e );
		}
		
	}
	/**
	 * Each close runs in its own try, so a failure closing the document does not skip closing
	 * pdfcopy.
	 */
	public void closeFp() {
		try {
			if(this.document!=null) this.document.close();
		}catch(Exception e) {
			Logger.getLogger(DownloadApplet.class.getName()).log( Level.SEVERE, null, e );
		}
		
		try {
			if(this.pdfcopy!=null) this.pdfcopy.close();
		}catch(Exception e) {
			Logger.getLogger(DownloadApplet.class.getName()).log( Level.SEVERE, null, e );
		} 
	}
	
	/**
	 * Abre o arquivo na aplicacao padrao
	 * @throws SistemaException 
	 */
	public void open() throws SistemaException {
		// The merged file is complete only after closeFp, which concat calls once terminou becomes
		// true.
		Utils.openFileExternal( this.fileTmp.getAbsolutePath() );
	}
}
