/*
 * Pairs an iText PdfReader with the File it was read from; both are set once in the constructor
 * and are only read afterwards.
 */
package br.gov.am.sefaz.assinador.dk.dto;

import com.itextpdf.text.pdf.PdfReader;

import java.io.File;

public class FileDTO {

    private PdfReader pdfReader;
    private File arquivo;

    public FileDTO(PdfReader pdfReader, File arquivo) {
        this.pdfReader = pdfReader;
        this.arquivo = arquivo;
    }

    public PdfReader getPdfReader() {
        return pdfReader;
    }

    public File getArquivo() {
        return arquivo;
    }
}
