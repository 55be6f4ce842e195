/*
 * Classifies file bytes into a Formato and rejects PDFs that cannot be signed. getFormato tries
 * its checks in a fixed order and returns the first match, or null: PDF by parsing, DWG by
 * extension plus header, PNG and JPG by fixed leading or trailing bytes, then video and TXT by
 * extension alone. The PDF check separates bytes that fail to parse, which give false so the other
 * formats are tried, from a PDF that is damaged, password-protected, restricted, has no pages or
 * has an oversized page. That second case throws AssinadorException and ends classification.
 */
package br.gov.am.sefaz.util.assinatura.util;

import br.gov.am.sefaz.util.assinatura.enums.Formato;
import br.gov.am.sefaz.util.assinatura.exceptions.AssinadorException;

import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfRectangle;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DocumentoUtils {

    private static final Logger LOGGER = Logger.getLogger(DocumentoUtils.class.getName());

    /**
     * Checks run in order: a rebuilt reader, zero pages, restricted permissions, unreadable form
     * fields, then page size; the first failure throws with the file name. Any other exception is
     * rethrown as AssinadorException, so this method either returns true or throws.
     */
    private static boolean verificaPdf(PdfReader pdf, String filename) throws AssinadorException {

        boolean retorno = false;

        try {
            if (pdf.isRebuilt()) {
                throw new AssinadorException("Arquivo pdf com erro e não pode ser assinado, tente regerar o arquivo: " + filename);
            }
            if (pdf.getNumberOfPages() == 0) {

                throw new AssinadorException("Arquivo pdf sem páginas: " + filename);
            }

            if (!pdf.isOpenedWithFullPermissions()) {
                throw new AssinadorException("Arquivo protegido: " + filename);
            }

            verificaAcroFieds(pdf, filename);
            retorno = true;

            //Validação dimensão das páginas
            for (int pg = 1; pg <= pdf.getNumberOfPages(); ++pg) {
                PdfRectangle rect = new PdfRectangle(pdf.getPageSize(pg));

                //Verifica tamanho máximo da página 14400 x 14400
                if (rect.width() > 14400 || rect.height() > 14400) {
                    throw new AssinadorException("Página " + pg + " do documento " + filename + " com dimensões acima do limite, tamanho limite: 14400 x 14400");
                }
            }

        } catch (AssinadorException e) {
            // Rethrown unchanged so the specific message is not replaced by the generic wrapping
            // below.
            throw e;
        } catch (Exception e) {
            throw new AssinadorException(e.getMessage());
        }

        return retorno;

    }

    /**
     * Verifica se um documento pdf é valido, ou seja não dispara exceção quando
     * colocado em um objeto do tipo pdfreader.
     *
     * @param baos conteúdo do arquivo
     * @param fileName nome do arquivo
     * @return true se o pdf for válido
     * @throws AssinadorException
     */
    public static boolean verificaPdf(ByteArrayOutputStream baos, String fileName) throws AssinadorException {
        PdfReader pdf = null;
        boolean retorno = false;

        try {
            pdf = new PdfReader(baos.toByteArray());

            retorno = verificaPdf(pdf, fileName);

        } catch (BadPasswordException e) {
            LOGGER.log(Level.SEVERE, null, e);
            throw new AssinadorException("Arquivo protegido por senha: " + fileName);
        } catch (AssinadorException e) {
            throw e;
        } catch (Exception e) {
            // Any other parse failure means the bytes are not taken as PDF, and false lets
            // getFormato try the other formats instead of failing.
            retorno = false;
        }

        return retorno;
    }

    /**
     * Reading the form fields forces them to be parsed, and any exception there marks the PDF as
     * unsignable.
     */
    private static void verificaAcroFieds(PdfReader pr, String fileName) throws AssinadorException {
        try {
            pr.getAcroFields();
        } catch (Exception npe) {
            LOGGER.log(Level.SEVERE, null, npe);
            throw new AssinadorException("Arquivo pdf com erro e não pode ser assinado: " + fileName);
        }
    }

    public static Formato getFormato(ByteArrayOutputStream baos, String filename) throws AssinadorException {

        Formato formato;
        // A PDF-check exception ends classification here, before the DWG, image, video or TXT
        // checks run.
        if (verificaPdf(baos, filename)) {

            return Formato.PDF;
        }

        if (verificaDwg(baos, filename)) {

            return Formato.DWG;
        }
        // The image checks look only at content, while the video and TXT checks below rely solely
        // on the file extension.
        formato = validaImagem(baos);
        if (formato != null) {
            return formato;
        }

        formato = validaVideo(filename);
        if (formato != null) {
            return formato;
        }

        formato = validaTexto(filename);
        if (formato != null) {
            return formato;
        }

        // Null when no check matches, so callers must handle an unrecognised format.
        return null;
    }

    /**
     * Extension-only: accepts the TXT format alone and ignores the bytes.
     */
    private static Formato validaTexto(String filename) {
        String extensao = getExtensaoArquivo(filename);
        Formato f = Formato.findByExtensao(extensao);
        if (f != null) {
            if (f == Formato.TXT) {
                return Formato.TXT;
            }
        }

        return null;
    }

    /**
     * Needs both a DWG extension and "AC" followed by four digits in the first six bytes. Content
     * shorter than six bytes cannot match, because the zero-filled positions are not digits. A
     * file named x.dwg starting "AC1234" passes; the same bytes named x.bin do not.
     */
    private static boolean verificaDwg(ByteArrayOutputStream file, String filename) {

        String extensao = getExtensaoArquivo(filename);
        Formato f = Formato.findByExtensao(extensao);
        if (f != null) {
            if (f == Formato.DWG) {
                try {
                    byte[] blob = file.toByteArray();
                    byte[] b = new byte[6];
                    for (int i = 0; i < blob.length; i++) {
                        if (i == 6) {
                            break;
                        }
                        b[i] = blob[i];
                    }

                    String code = new String(b);

                    if (code.length() < 6) {
                        return false;
                    }

                    return code.substring(0, 6).matches("AC\\d{4}");

                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    private static Formato validaImagem(ByteArrayOutputStream baos) {

        if (verificaPng(baos)) {
            return Formato.PNG;
        }

        if (verificaJpg(baos)) {
            return Formato.JPG;
        }

        return null;
    }

    /**
     * Needs at least eight bytes and compares exactly the first eight with the fixed table; the
     * counter reaching 8 is what proves the length.
     */
    private static boolean verificaPng(ByteArrayOutputStream baos) {
        byte[] test = new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
        try {
            byte[] blob = baos.toByteArray();
            byte[] b = new byte[8];
            int i = 0;
            for (; i < blob.length; i++) {
                if (i == 8) {
                    break;
                }
                b[i] = blob[i];
            }

            if (i != 8) {
                return false;
            }

            return Arrays.equals(b, test);

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks the first two and the last two bytes against fixed values. Input shorter than two
     * bytes fails indexing and returns false through the catch. A two-byte input FF D8 passes the
     * start check but fails the end check, because its last byte is D8 rather than D9.
     */
    private static boolean verificaJpg(ByteArrayOutputStream baos) {
        try {
            byte[] b = baos.toByteArray();
            if ((b[0] & 0xFF) != 0xFF || (b[1] & 0xFF) != 0xD8) {
                return false;
            }

            int size = b.length;

            if ((b[size - 2] & 0xFF) != 0xFF || (b[size - 1] & 0xFF) != 0xD9) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Extension-only: any extension that Formato maps to a video format is accepted, whatever the
     * bytes are.
     */
    private static Formato validaVideo(String filename) {
        String extensao = getExtensaoArquivo(filename);
        Formato ext = Formato.findByExtensao(extensao);
        if (ext != null) {
            if (ext.isFormatoVideo()) {
                return ext;
            }
        }

        return null;
    }

    /**
     * Returns the text after the last dot: "a.tar.gz" gives "gz", "file." gives "", and null or no
     * dot gives "". Case is kept as written.
     */
    public static String getExtensaoArquivo(String filename) {

        if (filename == null) {
            return "";
        }

        int index = filename.lastIndexOf('.');
        if (index == -1) {
            return "";
        }

        return filename.substring(index + 1);
    }

}
