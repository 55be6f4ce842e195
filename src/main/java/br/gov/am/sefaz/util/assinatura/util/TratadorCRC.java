/*
 * Stamps a verification footer onto every page of a PDF being signed, but only for the first
 * signature and only when the document has a non-blank CRC. adicionaCodigoCrcNoPdf first calls
 * iniciarTamanhos to fill the static fonts and sizes that every drawing helper reads. For each
 * page it then centers a QR code encoding the document URL beside three text lines. separarTexto
 * splits the third line on its <b> markers and writes each piece with escreverTexto, advancing x
 * by that piece's width.
 */
package br.gov.am.sefaz.util.assinatura.util;

import br.gov.am.sefaz.util.assinatura.exceptions.AssinadorException;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TratadorCRC {

    /**
     * Static layout state shared by all helpers. It holds usable values only after iniciarTamanhos
     * has run, which the public method does before any drawing.
     */
    private static int tamanhoQrCode;
    private static float tamanhoDaFonte;
    private static float espacoEntreLinhas;
    private static float margenMinima;

	private static BaseFont fonteNormal;
	private static BaseFont fonteNegrito;

	public static void adicionaCodigoCrcNoPdf(PdfStamper stamper, Integer posicaoY, DocumentoDTO documentoDTO, boolean primeiraAssinatura) throws AssinadorException {

		try {
			if (primeiraAssinatura && documentoDTO != null && documentoDTO.getCdCrc() != null && !documentoDTO.getCdCrc().trim().equals("")) {

                iniciarTamanhos();

                // A null posicaoY places the block at the bottom edge of the page, y = 0.
                posicaoY = (posicaoY == null ? 0 : posicaoY);
                String linha1 = "A autenticidade deste documento pode ser conferida no site ";
                String linha2 = documentoDTO.montarUrlEdoc();
                // The <b> markers are not PDF markup; separarTexto reads them to switch to the
                // bold font.
                String linha3 = "C\u00f3digo verificador: <b>" + documentoDTO.getCdVerificador() 
                        + "</b>   CRC: <b>" + documentoDTO.getCdCrc() + "</b>";

                // Only the URL line's width drives the horizontal centering and the width of the
                // white box.
                float larguraLinha2 = fonteNormal.getWidthPoint(linha2, tamanhoDaFonte);

                // verifica o tamanho das paginas do documento
                Integer paginas = stamper.getReader().getNumberOfPages();
                for (int index=1; index<=paginas; index++) {
                    float larguraPagina = stamper.getReader().getPageSize(index).getWidth();
                    
                    // Centers the 35 pt QR plus the URL line as one block; a 595 pt wide page and
                    // a 200 pt URL give x = (595 - 235) / 2 = 180. Width is read per page, so
                    // pages of different widths each get their own x.
                    float posicaoX = (larguraPagina - (larguraLinha2 + tamanhoQrCode)) / 2;
                    PdfContentByte conteudoPdf = stamper.getOverContent(index);
                    adicionarQrCode(conteudoPdf, linha2, posicaoX, posicaoY);
                    // The white box is filled before the text so the lines sit on a blank
                    // background over the page content. It starts right of the QR, so the QR
                    // itself is not covered.
                    desenharRetangulo(conteudoPdf, posicaoX, posicaoY, larguraLinha2);
                    // Lines stack upward from posicaoY: the first at +21, the URL at +10.5 and the
                    // code line at +0.
                    escreverTexto(conteudoPdf, fonteNormal, linha1, posicaoX, posicaoY + espacoEntreLinhas * 2);
                    escreverTexto(conteudoPdf, fonteNormal, linha2, posicaoX, posicaoY + espacoEntreLinhas);
                    separarTexto(conteudoPdf, linha3, posicaoX, posicaoY);

				}
			}
		} catch (Exception e) {
			// Any failure, including font loading or QR creation, surfaces as AssinadorException
			// with the cause kept.
			throw new AssinadorException("Erro ao gerar rodapé com código CRC", e);
		}
	}

    private static void iniciarTamanhos() throws DocumentException, IOException {

		fonteNormal = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.EMBEDDED);
		fonteNegrito = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, BaseFont.EMBEDDED);

        // All other sizes derive from the QR side: 35 gives line spacing 10.5, font size 9.1 and
        // margin 4.55 points.
        tamanhoQrCode = 35;

        espacoEntreLinhas = tamanhoQrCode * 0.3f;
        tamanhoDaFonte = tamanhoQrCode * 0.26f;
        margenMinima = tamanhoQrCode * 0.13f;
    }

    private static void adicionarQrCode(
        PdfContentByte conteudoPdf,
        String linha2,
        float posicaoX, float posicaoY) throws DocumentException {

        // cria o qrcode e posiciona
        BarcodeQRCode qrcode = new BarcodeQRCode(linha2, tamanhoQrCode, tamanhoQrCode, null);
        Image qrCodeImage = qrcode.getImage();
        qrCodeImage.setAbsolutePosition(posicaoX, posicaoY);
        // Forces the image to a 35 × 35 point square on the page.
        qrCodeImage.scaleAbsolute(tamanhoQrCode, tamanhoQrCode);
		conteudoPdf.addImage(qrCodeImage);
    }

    private static void desenharRetangulo(PdfContentByte conteudoPdf, float posicaoX, float posicaoY, float largura) {
        
        // desenha retangulo
        float altura = tamanhoQrCode;
        posicaoX += tamanhoQrCode;
        conteudoPdf.setColorFill(BaseColor.WHITE);
		// The width covers the URL plus one margin on each side; the height matches the QR.
		conteudoPdf.rectangle(posicaoX, posicaoY, largura + (margenMinima * 2), altura);
		conteudoPdf.fill();
    }

    private static void escreverTexto(PdfContentByte conteudoPdf, BaseFont fonte, String texto, float posicaoX, float posicaoY) {
        
        conteudoPdf.beginText();
        conteudoPdf.setFontAndSize(fonte, tamanhoDaFonte);
		conteudoPdf.setColorFill(BaseColor.BLACK);
		// Text starts past the QR plus one margin and is lifted by one margin, so it falls inside
		// the white box.
		conteudoPdf.setTextMatrix(posicaoX + tamanhoQrCode + margenMinima, posicaoY + margenMinima);
		conteudoPdf.showText(texto);
        conteudoPdf.endText();
    }

    private static void separarTexto(PdfContentByte conteudoPdf, String linha, float posicaoX, float posicaoY) throws DocumentException, IOException {

        float posicaoXFinal = posicaoX;
        String texto = "";
        BaseFont fonte = fonteNormal;
        
        // Expressão regular para identificar partes negritadas do texto
        Pattern padrao = Pattern.compile("(<b>.*?</b>)|([^<]+)");
        Matcher correspondencia = padrao.matcher(linha);
        
        while (correspondencia.find()) {
            
            String textoNegrito = correspondencia.group(1);
            String textoNormal = correspondencia.group(2);

            if (textoNegrito != null) {
                // Texto negritado
                texto = textoNegrito.replace("<b>", "").replace("</b>", "");
                fonte = fonteNegrito; // Fonte Negrito
            }
            
            if (textoNormal != null && !textoNormal.trim().isEmpty()) {
                // Texto normal
                texto = textoNormal;
                fonte = fonteNormal; // Fonte Normal
            }

            escreverTexto(conteudoPdf, fonte, texto, posicaoXFinal, posicaoY);

            // atualiza a posicao X para o proximo trecho
            posicaoXFinal += fonte.getWidthPoint(texto, tamanhoDaFonte);
        }
    }
}
