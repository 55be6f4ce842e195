/*
 * Static helpers used around PDF signing: reading a whole file into memory, writing bytes to a
 * temp file, and rebuilding a PDF whose pages differ in rotation so that every page becomes
 * unrotated. They also draw a dashed side mark with vertical text over a page, and mask or
 * validate CPF numbers. mascaraCpf relies on validaCPF to decide which 11-digit runs to mask and
 * on rept to build the asterisks. Failures are logged through java.util.logging; read rethrows,
 * while writeFile and transformPdfDiffRotations return null instead.
 */
package br.gov.am.sefaz.util.assinatura.util;

import com.itextpdf.awt.geom.AffineTransform;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    
    private Utils() {}
    
    public static byte[] read(File file) throws IOException {
        ByteArrayOutputStream ous = null;
        InputStream ios = null;
        try {
            // Copies in 4096-byte chunks until read returns -1 at end of file.
            byte[] buffer = new byte[4096];
            ous = new ByteArrayOutputStream();
            ios = new FileInputStream(file);
            int read = 0;
            while ( (read = ios.read(buffer) ) != -1 ) {
                ous.write(buffer, 0, read);
            }
        }catch(Exception ex){
            
		// Logs and then rethrows, so the caller still sees the IOException; the finally block
		// closes both streams either way.
		Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
		throw ex;
        }finally { 
            // Close failures are only logged, so they never replace the original exception or the
            // result.
            try {
                if ( ous != null ) 
                    ous.close();
            } catch ( Exception e) {
		Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
            }

            try {
                if ( ios != null ) 
                    ios.close();
            } catch ( Exception e) {
		Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
            }
        }
        // Read failures are logged and thrown, so the caller never gets partial content.
        return ous!= null?ous.toByteArray() : null;
    }    
    
    public static File writeFile(byte[] conteudo){
        File f = null;
        FileOutputStream fos = null;
        try {
            // Created in the default temp directory with prefix txt_; nothing here deletes it, so
            // cleanup falls to the caller.
            f = File.createTempFile("txt_", ".txt");
            fos = new FileOutputStream(f);
            fos.write(conteudo);
            fos.flush();
        }catch(Exception ex){
		Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
		// Reset so that a partly written file is not returned.
		f = null;
        }finally{
            try {
                if(fos != null)
                    fos.close();
            } catch (Exception ex) {
		Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Null comes back when the temp file could not be created or written.
        return f;
    }    
    
    
    public static File transformPdfDiffRotations(PdfReader source){
        Integer rotation = null;
        boolean transformar = false;
        File result = null;
        Document document = null;

        // Verifica se as paginas possuem rotacoes diferentes entre si
        for (int pg = 1; pg <= source.getNumberOfPages(); pg++) {
            int rot = source.getPageRotation(pg);
            if (rotation == null) {
                rotation = rot;
            } else if( rot != rotation) {
                transformar = true;
            }
        }
        
        if (transformar) {
            Rectangle rect = source.getPageSizeWithRotation(1);
            File novo = null;
            try {
                novo = File.createTempFile("tmp_", ".pdf");
                // Zero margins let the imported pages fill each output page exactly.
                document = new Document(rect, 0, 0, 0, 0);
                PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(novo));
                document.open();
                PdfContentByte cb = writer.getDirectContent();
                for (int pg = 1; pg <= source.getNumberOfPages(); pg++) {
                    Rectangle rect2 = source.getPageSizeWithRotation(pg);
                    PdfImportedPage page = writer.getImportedPage(source, pg);
                    // Each output page takes the page's rotated size with its rotation flag
                    // cleared, so the drawn content itself carries the turn.
                    rect2.setRotation(0);
                    // The size is set before newPage, which starts the next page with that size.
                    document.setPageSize(rect2);
                    document.newPage();
                    AffineTransform rotateInstance;
                    // For rotation 90 the content turns −90° about (w/2, w/2), mapping (x, y) to
                    // (y, w − x). A 595 × 842 page thus lands on an 842 wide, 595 tall page with
                    // all content inside it.
                    if (source.getPageRotation(pg) == 90) {
                        float min = page.getWidth();
                        rotateInstance = AffineTransform.getRotateInstance(-Math.PI / 2, min / 2, min / 2);
                    } else if (source.getPageRotation(pg) == 180) {
                        // A 180° turn about the page center maps (x, y) to (w − x, h − y).
                        rotateInstance = AffineTransform.getRotateInstance(Math.PI, page.getWidth() / 2, page.getHeight() / 2);
                    } else if (source.getPageRotation(pg) == 270) {
                        // For 270 the turn is +90° about (h/2, h/2), mapping (x, y) to (h − y, x).
                        float min = page.getHeight();
                        rotateInstance = AffineTransform.getRotateInstance(Math.PI / 2, min / 2, min / 2);
                    } else {
                        // Any other rotation, including 0, is copied with the identity transform.
                        rotateInstance = AffineTransform.getRotateInstance(0);
                    }
                    double[] matrix = new double[6];
                    rotateInstance.getMatrix(matrix);
                    // getMatrix fills the six entries in the a, b, c, d, e, f order that
                    // addTemplate takes.
                    cb.addTemplate(page, (float) matrix[0], (float) matrix[1], (float) matrix[2], (float) matrix[3], (float) matrix[4], (float) matrix[5]);
                }

                // Set only after every page is written; on an error the method returns null.
                result = novo;
            }catch (IOException | DocumentException e){
                Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
            }finally{
                
                // Closing the document finishes the PDF output and runs even after a failure.
                if (document != null)
                    document.close();
                
            }
        }
        
        return result;
    }
    
    /**
     * Desenha sobre o conteúdo da página a marca lateral da assinatura, igual à da camada 2 da
     * aparência: borda esquerda tracejada e o texto em cinza, Helvetica 8 pt, girado 90°.
     */
    public static void adicionaMarcaLateral(PdfStamper stamper, int pagina, Rectangle rect, String texto) throws DocumentException, IOException {
        PdfContentByte over = stamper.getOverContent(pagina);
        // saveState and restoreState keep the dash pattern and colors from carrying over into
        // later drawing on the same over-content.
        over.saveState();
        over.setColorStroke(BaseColor.DARK_GRAY);
        over.setLineDash(10);
        over.moveTo(rect.getLeft(), rect.getBottom());
        over.lineTo(rect.getLeft(), rect.getTop());
        over.stroke();
        over.beginText();
        over.setFontAndSize(BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.EMBEDDED), 8);
        over.setColorFill(BaseColor.GRAY);
        // Angle 90 makes the text read bottom to top beside the dashed edge, 10 points right of it
        // and 10 points above its bottom.
        over.showTextAligned(PdfContentByte.ALIGN_LEFT, texto, rect.getLeft() + 10, rect.getBottom() + 10, 90);
        over.endText();
        over.restoreState();
    }

    public static String mascaraCpf(String alias){
        // Finds runs of 11 digits left to right; a 12-digit run yields only its first 11 digits.
        Pattern p = Pattern.compile("\\d{11}");
        Matcher m = p.matcher(alias);
        while (m.find()){
            String cpf = m.group(0);

            if (Utils.validaCPF(cpf)){
                // Keeps the first three digits and stars the other eight: 12345678909 becomes
                // 123********.
                String mask = cpf.substring(0,3)+Utils.rept("*", 8);
                // replace swaps every occurrence in the text. The matcher keeps scanning the
                // string it was built on, so its positions are unaffected.
                alias = alias.replace(cpf, mask);
            }
        }
        return alias;
    }
    
    public static boolean validaCPF(String paramCpf) {
        String cpf = paramCpf;
        boolean retorno = true;
        int add;
        int rev;
        try {
            if(cpf != null){
                // Dots and hyphens are dropped, so formatted input such as 123.456.789-09 is
                // accepted.
                cpf = cpf.replaceAll("[\\.\\-]", "");

                if (cpf.length() != 11) {
                    return false;
                }

                char prim = cpf.charAt(0);

                // Rejects eleven repeats of the first digit, such as 11111111111, which would
                // otherwise pass both check digits.
                if(cpf.matches(prim+"{11}")){
                    return false;
                }

                add = 0;

                // First check digit: digits one to nine are weighted 10 down to 2. For 12345678909
                // the sum is 210, 210 % 11 = 1 and rev = 10, which maps to 0 and matches the tenth
                // digit.
                for (int i = 0; i < 9; i++) {
                    add += Character.digit(cpf.charAt(i), 10) * (10 - i);
                }

                rev = 11 - (add % 11);
                if (rev == 10 || rev == 11) {
                    rev = 0;
                }
                if (rev != Character.digit(cpf.charAt(9), 10)) {
                    return false;
                }

                add = 0;
                // Second check digit over the first ten digits, weighted 11 down to 2. The same
                // example sums to 255, 255 % 11 = 2 and rev = 9, which matches the last digit.
                for (int i = 0; i < 10; i++) {
                    add += Character.digit(cpf.charAt(i), 10) * (11 - i);
                }
                rev = 11 - (add % 11);
                if (rev == 10 || rev == 11){
                    rev = 0;
                }

                retorno = rev == Character.digit(cpf.charAt(10), 10);
            }else{
                retorno = false;
            }
        } catch (Exception e) {
            // Any unexpected error is logged and treated as an invalid CPF rather than thrown.
            Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
            retorno = false;
        }
        
        return retorno;
    }    
    
    
    /**
     * Concatenates valor the given number of times; a zero or negative count gives an empty
     * string.
     */
    public static String rept(String valor, int qtdeRepeticoes){
        StringBuilder retorno = new StringBuilder("");
        for (int i = 0; i<qtdeRepeticoes; i++){
            retorno.append(valor);
        }
        return retorno.toString();
    }    
}
