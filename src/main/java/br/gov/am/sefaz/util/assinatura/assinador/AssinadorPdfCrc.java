/*
 * Signs PDF content with the private key held by a Certificado, using iText's PdfStamper in append
 * mode and a detached CMS signature with 16384 bytes reserved for the container. Every signing
 * entry point follows the same order: fetch the key entry, open the reader and refuse rebuilt
 * files, create the signature stamper, draw page decorations, then call signDetached, which writes
 * the finished bytes. The decorations are "Folha:" page numbers, a CRC code through TratadorCRC, a
 * vertical side mark with a visible signature field, and, for memos, a copy banner. Counting the
 * signatures already present through AcroFields decides whether the document is certified and
 * whether pages are numbered. The certificado and provider fields are read by every call and can
 * be replaced through the setters.
 */
package br.gov.am.sefaz.util.assinatura.assinador;

import br.gov.am.sefaz.util.assinatura.Certificado;
import br.gov.am.sefaz.util.assinatura.exceptions.AssinadorException;
import br.gov.am.sefaz.util.assinatura.exceptions.ChavePrivadaIndisponivelException;
import br.gov.am.sefaz.util.assinatura.util.DocumentoDTO;
import br.gov.am.sefaz.util.assinatura.util.TratadorCRC;
import br.gov.am.sefaz.util.assinatura.util.Utils;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.CMYKColor;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssinadorPdfCrc implements IAssinador {

    /**
     * Source of the private key entry and of the alias shown in failure messages and in the basic
     * signature text.
     */
    private Certificado certificado;
    /**
     * JCA provider name handed to PrivateKeySignature; the keystore constructors set it to the
     * provider that loaded the store, while the Certificado constructor leaves it null unless
     * setProvider is called.
     */
    private String provider;

    private static final String MSG_DOC_ERRO = "Arquivo pdf com erro e não pode ser assinado. Tente regerar o arquivo.";
    private static final String MSG_CHAVE_INDISPONIVEL = "Chave privada indisponível.";
    private static final String MSG_CHAVE_NAO_ENCONTRADA = "Não foi possivel localizar chave privada para:";
    private static final String MSG_PDF_NAO_CARREGADO = "Não foi possível carregar o conteudo PDF.";
    private static final String MSG_ERR_DEFINICAO_ASSINATURA = "Erro criando definição de assinatura(Stamper).";
    private static final String MSG_ERR_ADD_PAGINA_INICIAL = "Erro adicionando numeração nas páginas.";
    private static final String MSG_ERR_ADD_MARCA_VISUAL = "Erro adicionando marca visual da assinatura.";
    private static final String MSG_ERR_ASSINANDO_DOCUMENTO = "Erro assinando documento.";
    /**
     * getEmptySlotAssinatura probes names built from this prefix (Signature1, Signature2, ...),
     * and adicionaMarcaVisualDaAssinatura creates fields with it, so both must share it.
     */
    private static final String PREFIXO_SIGNATURE_FIELD = "Signature";

    private static final Logger LOGGER = Logger.getLogger(AssinadorPdfCrc.class.getName());

    public AssinadorPdfCrc(Certificado certificado) {
        this.certificado = certificado;
    }

    /**
     * The same password opens the keystore and is passed to Certificado, which later supplies the
     * key entry for the alias; the file stream is closed by try-with-resources.
     */
    public AssinadorPdfCrc(File f, String type, String alias, String pass)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

        KeyStore store = KeyStore.getInstance(type);
        try (InputStream stream = new FileInputStream(f)) {
            store.load(stream, pass.toCharArray());
        }

        this.certificado = new Certificado(store, null, pass, alias, null);
        this.provider = store.getProvider().getName();
    }

    /**
     * Closes the caller's stream after loading, so the caller must not reuse it afterwards.
     */
    public AssinadorPdfCrc(InputStream stream, String type, String alias, String pass)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

        KeyStore store = KeyStore.getInstance(type);
        store.load(stream, pass.toCharArray());

        stream.close();

        this.certificado = new Certificado(store, null, pass, alias, null);
        this.provider = store.getProvider().getName();
    }

    @Override
    public byte[] assinar(byte[] conteudo) {
        // SHA-256 is the default digest for the interface method.
        return assinar(conteudo, "SHA-256");
    }

    public byte[] assinar(byte[] conteudo, String digestAlgorithm) {

        LOGGER.log(Level.INFO, "Iniciando processo de assinatura do conteudo.");

        KeyStore.PrivateKeyEntry keyEntry = null;

        byte[] assinado = null;

        try {
            // An unavailable key is only logged here; keyEntry stays null, and the check below
            // turns that into an AssinadorException, which the outer catch then wraps as
            // IllegalStateException.
            keyEntry = this.certificado.getChavePrivada();
        } catch (ChavePrivadaIndisponivelException ex) {
            Logger.getLogger(AssinadorPdfCrc.class.getName()).log(Level.SEVERE, null, ex);
        }

        try {
            if (keyEntry == null) {
                throw new AssinadorException("Nao foi possivel localizar chave privada para:" + certificado.getAlias());
            }

            Certificate[] chain = keyEntry.getCertificateChain();
            PdfReader reader = new PdfReader(conteudo);
            // isRebuilt is true when iText had to reconstruct the file's cross-reference table;
            // such files are refused instead of signed.
            if (reader.isRebuilt()) {
                throw new AssinadorException(MSG_DOC_ERRO);
            }
            ByteArrayOutputStream fout = new ByteArrayOutputStream();
            // The final true argument appends an incremental update so earlier revisions and their
            // signatures stay intact; '\0' keeps the PDF version, and the null temp file keeps the
            // work in memory.
            PdfStamper stamper = PdfStamper.createSignature(reader, fout, '\0', null, true);
            PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
            // When no layer 2 text is set, the alias becomes the text and a field is placed on
            // page 1 in the box from (36,748) to (144,780) points, named from the content length,
            // e.g. 5000 bytes gives "sig5000".
            if (appearance.getLayer2Text() == null) {
                appearance.setLayer2Text(certificado.getAlias());
                appearance.setVisibleSignature(new Rectangle(36, 748, 144, 780), 1, "sig" + conteudo.length);
            } else {
                appearance.setLayer2Text(appearance.getLayer2Text().concat(certificado.getAlias()));
            }
            // Certifies a document not signed yet, so that later changes are limited to form
            // filling and further signatures; a certification after other signatures is invalid.
            if (!isConteudoAssinado(reader)) {
                appearance.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_FORM_FILLING);
            }
            ExternalSignature es = new PrivateKeySignature(keyEntry.getPrivateKey(), digestAlgorithm, provider);
            ExternalDigest digest = new BouncyCastleDigest();

            // No CRL, OCSP or timestamp clients are passed; signDetached completes the document
            // into fout, so the bytes are read only after it returns.
            MakeSignature.signDetached(appearance, digest, es, chain, null, null, null, 16384, MakeSignature.CryptoStandard.CMS);

            fout.flush();
            fout.close();

            assinado = fout.toByteArray();

            reader.close();

        } catch (Exception e) {
            // Every failure in the block, including the missing key, leaves as an unchecked
            // IllegalStateException.
            LOGGER.log(Level.INFO, e.toString(), e);
            throw new IllegalStateException(e);
        }
        return assinado;
    }

    /**
     * Unlike the basic method, each failing step raises AssinadorException with its own message,
     * and page numbering is decided by whether the document already carries signatures.
     */
    public byte[] assinar(byte[] conteudo, String textoMarcaLateral, boolean numeraPaginas, int numPaginaInicial, String digestAlgorithm, DocumentoDTO documentoDTO) throws AssinadorException {

        KeyStore.PrivateKeyEntry keyEntry = null;
        PdfReader reader = null;
        Certificate[] chain = null;
        PdfStamper stamper = null;
        PdfSignatureAppearance appearance = null;
        ExternalSignature es = null;
        ExternalDigest digest = null;
        ByteArrayOutputStream bout = null;
        try {
            keyEntry = this.certificado.getChavePrivada();
        } catch (ChavePrivadaIndisponivelException ex) {
            throw new AssinadorException(MSG_CHAVE_INDISPONIVEL, ex);
        }
        if (keyEntry == null) {
            throw new AssinadorException(MSG_CHAVE_NAO_ENCONTRADA + certificado.getAlias());
        }

        chain = keyEntry.getCertificateChain();
        try {
            reader = new PdfReader(conteudo);
            if (reader.isRebuilt()) {
                throw new AssinadorException(MSG_DOC_ERRO);
            }

        } catch (AssinadorException e) {
            throw e;
        } catch (Exception e) {
            throw new AssinadorException(MSG_PDF_NAO_CARREGADO, e);
        }
        bout = new ByteArrayOutputStream();
        try {

            stamper = PdfStamper.createSignature(reader, bout, '\0', null, true);

        } catch (Exception ex) {
            throw new AssinadorException(MSG_ERR_DEFINICAO_ASSINATURA, ex);
        }
        appearance = stamper.getSignatureAppearance();

        if (numeraPaginas) {
            try {
                // Pages are numbered only while the document has no signature, so later signers
                // never stamp numbers again.
                adicionaNumeracaoDePaginas(stamper, numPaginaInicial, !this.isConteudoAssinado(stamper.getReader()));
            } catch (Exception ex) {
                throw new AssinadorException(MSG_ERR_ADD_PAGINA_INICIAL, ex);
            }
        }

        // The last argument is true only when the reader reports no signatures.
        TratadorCRC.adicionaCodigoCrcNoPdf(stamper, null, documentoDTO, !this.isConteudoAssinado(stamper.getReader()));


        // When the text is null or empty no visible field is set, so the signature is added
        // without a visible mark; true selects the narrower column layout of
        // getRectangleSignaturePage.
        if (textoMarcaLateral != null && !textoMarcaLateral.isEmpty()) {
            try {
                adicionaMarcaVisualDaAssinatura(reader, appearance, textoMarcaLateral, true);
            } catch (Exception ex) {
                throw new AssinadorException(MSG_ERR_ADD_MARCA_VISUAL, ex);
            }
        }

        es = new PrivateKeySignature(keyEntry.getPrivateKey(), digestAlgorithm, this.provider);
        digest = new BouncyCastleDigest();
        // Starts as an empty array and is replaced only after a successful signature.
        byte[] assinado = new byte[0];
        try {
            MakeSignature.signDetached(appearance, digest, es, chain, null, null, null, 16384, MakeSignature.CryptoStandard.CMS);
            bout.flush();
            bout.close();
            assinado = bout.toByteArray();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.toString(), e);
            throw new AssinadorException(MSG_ERR_ASSINANDO_DOCUMENTO, e);
        } finally {
            // The reader is closed whether signing succeeds or fails.
            reader.close();
        }
        return assinado;
    }

    /**
     * Same flow as the previous method, except the caller decides page numbering through
     * primeiraAssinatura instead of counting signatures; the CRC flag is still computed from the
     * document.
     */
    public byte[] assinar(byte[] conteudo, String textoMarcaLateral, boolean numeraPaginas, int numPaginaInicial, String digestAlgorithm, boolean primeiraAssinatura, DocumentoDTO documentoDTO) throws AssinadorException {

        KeyStore.PrivateKeyEntry keyEntry = null;
        PdfReader reader = null;
        Certificate[] chain = null;
        PdfStamper stamper = null;
        PdfSignatureAppearance appearance = null;
        ExternalSignature es = null;
        ExternalDigest digest = null;
        ByteArrayOutputStream bout = null;
        try {
            keyEntry = this.certificado.getChavePrivada();
        } catch (ChavePrivadaIndisponivelException ex) {
            throw new AssinadorException(MSG_CHAVE_INDISPONIVEL, ex);
        }
        if (keyEntry == null) {
            throw new AssinadorException(MSG_CHAVE_NAO_ENCONTRADA + certificado.getAlias());
        }

        chain = keyEntry.getCertificateChain();
        try {
            reader = new PdfReader(conteudo);
            if (reader.isRebuilt()) {
                throw new AssinadorException(MSG_DOC_ERRO);
            }

        } catch (AssinadorException e) {
            throw e;
        } catch (Exception e) {
            throw new AssinadorException(MSG_PDF_NAO_CARREGADO, e);
        }
        bout = new ByteArrayOutputStream();
        try {

            stamper = PdfStamper.createSignature(reader, bout, '\0', null, true);

        } catch (Exception ex) {
            throw new AssinadorException(MSG_ERR_DEFINICAO_ASSINATURA, ex);
        }
        appearance = stamper.getSignatureAppearance();

        if (numeraPaginas) {
            try {
                // The caller's flag replaces the signature count used by the other variant.
                adicionaNumeracaoDePaginas(stamper, numPaginaInicial, primeiraAssinatura);
            } catch (Exception ex) {
                throw new AssinadorException(MSG_ERR_ADD_PAGINA_INICIAL, ex);
            }
        }

        TratadorCRC.adicionaCodigoCrcNoPdf(stamper, null, documentoDTO, !this.isConteudoAssinado(stamper.getReader()));


        if (textoMarcaLateral != null && !textoMarcaLateral.isEmpty()) {
            try {
                adicionaMarcaVisualDaAssinatura(reader, appearance, textoMarcaLateral, true);
            } catch (Exception ex) {
                throw new AssinadorException(MSG_ERR_ADD_MARCA_VISUAL, ex);
            }
        }

        es = new PrivateKeySignature(keyEntry.getPrivateKey(), digestAlgorithm, this.provider);
        digest = new BouncyCastleDigest();
        byte[] assinado = new byte[0];
        try {
            MakeSignature.signDetached(appearance, digest, es, chain, null, null, null, 16384, MakeSignature.CryptoStandard.CMS);
            bout.flush();
            bout.close();
            assinado = bout.toByteArray();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.toString(), e);
            throw new AssinadorException(MSG_ERR_ASSINANDO_DOCUMENTO, e);
        } finally {
            reader.close();
        }
        return assinado;
    }

    /**
     * Writes the signed PDF to a new temporary file and returns it; the caller owns that file,
     * since it is not deleted here.
     */
    public File assinarEmArquivo(PdfReader reader, String textoMarcaLateral, boolean numeraPaginas, int numPaginaInicial, String digestAlgorithm, boolean primeiraAssinatura, boolean assinaturaMultipasPaginas, DocumentoDTO documentoDTO) throws AssinadorException {
        KeyStore.PrivateKeyEntry keyEntry = null;
        Certificate[] chain = null;
        PdfStamper stamper = null;

        PdfSignatureAppearance appearance = null;
        ExternalSignature es = null;
        ExternalDigest digest = null;
        File f = null;

        try {
            keyEntry = this.certificado.getChavePrivada();
        } catch (ChavePrivadaIndisponivelException ex) {
            throw new AssinadorException(MSG_CHAVE_INDISPONIVEL, ex);
        }
        if (keyEntry == null) {
            throw new AssinadorException(MSG_CHAVE_NAO_ENCONTRADA + certificado.getAlias());
        }

        chain = keyEntry.getCertificateChain();
        try {
            // The caller's reader is checked before any file is created.
            if (reader.isRebuilt()) {
                throw new AssinadorException(MSG_DOC_ERRO);
            }
        } catch (AssinadorException e) {
            throw e;
        } catch (Exception e) {
            throw new AssinadorException(MSG_PDF_NAO_CARREGADO, e);
        }

        try {
            // Created in the JVM's default temporary directory with a name of the form
            // ass_<random>.pdf.
            f = File.createTempFile("ass_", ".pdf");
        } catch (Exception ex) {
            throw new AssinadorException("Não foi possível criar o arquivo temporário.", ex);
        }

        try {
            // unethicalreading is a static PdfReader flag, so setting it affects every reader in
            // the JVM; it lets iText process files protected by an owner password.
            PdfReader.unethicalreading = true;
            // The stamper works on a copy so the caller's reader is not the one modified by the
            // signature.
            reader = new PdfReader(reader);
            // With a null output stream and a file as temp argument, iText keeps the resulting
            // document in f, which is why f is what the method returns.
            stamper = PdfStamper.createSignature(reader, null, '\0', f, true);
        } catch (Exception ex) {
            throw new AssinadorException(MSG_ERR_DEFINICAO_ASSINATURA, ex);
        }
        appearance = stamper.getSignatureAppearance();

        if (numeraPaginas) {
            try {
                adicionaNumeracaoDePaginas(stamper, numPaginaInicial, primeiraAssinatura);
            } catch (Exception ex) {
                throw new AssinadorException(MSG_ERR_ADD_PAGINA_INICIAL, ex);
            }
        }

        TratadorCRC.adicionaCodigoCrcNoPdf(stamper, null, documentoDTO, !this.isConteudoAssinado(stamper.getReader()));

        if (textoMarcaLateral != null && !textoMarcaLateral.isEmpty()) {
            try {
                // The caller chooses the column layout here, unlike the byte array variants, which
                // always pass true.
                adicionaMarcaVisualDaAssinatura(reader, appearance, textoMarcaLateral, assinaturaMultipasPaginas);
            } catch (Exception ex) {
                throw new AssinadorException(MSG_ERR_ADD_MARCA_VISUAL, ex);
            }
        }

        es = new PrivateKeySignature(keyEntry.getPrivateKey(), digestAlgorithm, this.provider);
        digest = new BouncyCastleDigest();

        try {
            MakeSignature.signDetached(appearance, digest, es, chain, null, null, null, 16384, MakeSignature.CryptoStandard.CMS);
        } catch (Exception ex) {
            throw new AssinadorException(MSG_ERR_ASSINANDO_DOCUMENTO, ex);
        } finally {
            try {
                // Close failures are only logged, so f is still returned when they occur.
                stamper.getWriter().freeReader(reader);
                stamper.close();
            } catch (DocumentException | IOException e) {
                LOGGER.log(Level.SEVERE, e.toString(), e);
            }
        }

        return f;
    }

    @Override
    public boolean isDocumentoAssinado(byte[] documento) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Finds the next free Signature slot, computes a column for each page, draws the mark over
     * every page but the last and places the signature field itself on the last page. Example: a 3
     * page PDF with no Signature fields gives slot 1; pages 1 and 2 get the mark drawn, and the
     * field Signature1 goes on page 3.
     */
    private void adicionaMarcaVisualDaAssinatura(PdfReader reader, PdfSignatureAppearance appearance, String texto, boolean assinaturaMultipasPaginas) throws DocumentException, IOException {
        Integer paginas = reader.getNumberOfPages();
        Integer idxAssinatura = this.getEmptySlotAssinatura(reader);

        Rectangle rect = null;
        try {
            for (int pg = 1; pg <= paginas; pg++) {
                // The column index adds the qtd_ass_ count found on the page to the slot number,
                // e.g. slot 2 plus a count of 1 gives index 3, pushing the column further along.
                int qtdAss = idxAssinatura + getQtdAssField(reader, pg);
                Rectangle rectPagina = getRectangleSignaturePage(reader, pg, assinaturaMultipasPaginas, qtdAss);
                rect = rectPagina;
                // The field stays on the last page; every other page gets the same mark drawn
                // over its content.
                if (pg < paginas) {
                    Utils.adicionaMarcaLateral(appearance.getStamper(), pg, rectPagina, texto);
                }
            }
        } catch (Exception e) {
            // Failures while computing or drawing page marks are logged, not raised, so signing
            // continues with the last rectangle that was computed.
            LOGGER.log(Level.SEVERE, e.toString(), e);
        }

        //Adiciona o campo de assinatura na pagina
        appearance.setVisibleSignature(rect, paginas, PREFIXO_SIGNATURE_FIELD + idxAssinatura);

        // Layer 2 holds the field's visible content: a dark grey dashed border on its left side
        // and the text rotated 90 degrees, starting at (10,10) inside the field.
        PdfTemplate layer2 = appearance.getLayer(2);
        layer2.getBoundingBox().setBorder(Rectangle.LEFT);
        layer2.getBoundingBox().setBorderColor(CMYKColor.DARK_GRAY);
        layer2.setLineDash(10);

        // CP1252 encoding covers the accented Portuguese characters in the mark text.
        BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, true);
        layer2.beginText();
        layer2.setFontAndSize(bf, 8);
        layer2.setColorFill(BaseColor.GRAY);
        layer2.showTextAligned(PdfContentByte.ALIGN_LEFT, texto, 10, 10, 90);
        layer2.endText();
    }

    /**
     * Draws "Folha: n" on every page with n = pagInicial + page number, so pagInicial is the count
     * of sheets before this document; e.g. pagInicial 10 labels the first page "Folha: 11".
     * Nothing is drawn when primeiraAssinatura is false.
     */
    private void adicionaNumeracaoDePaginas(PdfStamper stamper, Integer pagInicial, boolean primeiraAssinatura) throws DocumentException, IOException {
        if (primeiraAssinatura) {
            Integer paginas = stamper.getReader().getNumberOfPages();
            BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, true);
            for (int i = 1; i <= paginas; i++) {
                PdfContentByte over = stamper.getOverContent(i);
                Rectangle rect1 = new Rectangle(80, 10, 20, 20);
                // The white-backed box is drawn before the text so the label stays readable over
                // the page content.
                rect1.setBackgroundColor(BaseColor.WHITE);
                over.rectangle(rect1);
                over.beginText();
                over.setFontAndSize(bf, 12);
                over.setTextMatrix(30, 30);
                over.setColorFill(BaseColor.BLACK);
                // The label is centred at x=50, y=10 in page coordinates.
                over.showTextAligned(PdfContentByte.ALIGN_CENTER, "Folha: " + (pagInicial + i), 50, 10, 0);
                over.endText();
            }
        }
    }

    /**
     * Memo flow: always adds numbering, CRC code and a copy banner through adicionaNumeracaoMemo,
     * with no signature count check, and always signs with SHA-256.
     */
    public byte[] assinarMemo(byte[] conteudo, String textoMarcaLateral, int numPaginaInicial, DocumentoDTO documentoOriginal, String nrMemorando, boolean assinaturaMultipasPaginas, DocumentoDTO documentoCopia) throws AssinadorException {

        KeyStore.PrivateKeyEntry keyEntry = null;
        PdfReader reader = null;
        Certificate[] chain = null;
        PdfStamper stamper = null;
        PdfSignatureAppearance appearance = null;
        ExternalSignature es = null;
        ExternalDigest digest = null;
        ByteArrayOutputStream bout = null;
        try {
            keyEntry = this.certificado.getChavePrivada();
        } catch (ChavePrivadaIndisponivelException ex) {
            throw new AssinadorException(MSG_CHAVE_INDISPONIVEL, ex);
        }
        if (keyEntry == null) {
            throw new AssinadorException(MSG_CHAVE_NAO_ENCONTRADA + certificado.getAlias());
        }

        chain = keyEntry.getCertificateChain();
        try {
            reader = new PdfReader(conteudo);
            if (reader.isRebuilt()) {
                throw new AssinadorException(MSG_DOC_ERRO);
            }

        } catch (Exception e) {
            // Here the rebuilt-file AssinadorException is also caught and wrapped under the load
            // message, unlike in the other entry points.
            throw new AssinadorException(MSG_PDF_NAO_CARREGADO, e);
        }
        bout = new ByteArrayOutputStream();
        try {

            stamper = PdfStamper.createSignature(reader, bout, '\0', null, true);

        } catch (Exception ex) {
            throw new AssinadorException(MSG_ERR_DEFINICAO_ASSINATURA, ex);
        }
        appearance = stamper.getSignatureAppearance();


        try {
            // Any failure in numbering, CRC or banner drawing surfaces under the numbering error
            // message.
            adicionaNumeracaoMemo(stamper, numPaginaInicial, documentoOriginal, documentoCopia);
        } catch (Exception ex) {
            throw new AssinadorException(MSG_ERR_ADD_PAGINA_INICIAL, ex);
        }



        if (textoMarcaLateral != null && !textoMarcaLateral.isEmpty()) {
            try {
                adicionaMarcaVisualDaAssinatura(reader, appearance, textoMarcaLateral, assinaturaMultipasPaginas);
            } catch (Exception ex) {
                throw new AssinadorException(MSG_ERR_ADD_MARCA_VISUAL, ex);
            }
        }

        es = new PrivateKeySignature(keyEntry.getPrivateKey(), "SHA-256", this.provider);
        digest = new BouncyCastleDigest();
        byte[] assinado = new byte[0];
        try {
            MakeSignature.signDetached(appearance, digest, es, chain, null, null, null, 16384, MakeSignature.CryptoStandard.CMS);
            bout.flush();
            bout.close();
            assinado = bout.toByteArray();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.toString(), e);
            throw new AssinadorException(MSG_ERR_ASSINANDO_DOCUMENTO, e);
        } finally {
            reader.close();
        }
        return assinado;
    }

    /**
     * For each page, draws the "Folha:" label and the CRC code when pagInicial is given, then a
     * dark blue strip from the page bottom up to y=18 carrying white 8pt text that points to the
     * original document's URL.
     */
    public void adicionaNumeracaoMemo(PdfStamper stamper, Integer pagInicial, DocumentoDTO documentoOriginal, DocumentoDTO documentoCopia) throws DocumentException, IOException {
        Integer paginas = stamper.getReader().getNumberOfPages();
        BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, true);

        // The banner text depends only on the original document, so it is built once for all
        // pages.
        String txt1 = "Cópia de documento, para visualizar o documento original acesse: " + documentoOriginal.montarUrlEdoc();

        for (int i = 1; i <= paginas; i++) {
            PdfContentByte over = stamper.getOverContent(i);
            if (pagInicial != null) {

                Chunk textAsChunk = new Chunk("Folha: " + (pagInicial + i), new Font(bf, 12));
                // Same numbering rule as adicionaNumeracaoDePaginas, e.g. pagInicial 4 gives
                // "Folha: 5" on page 1, drawn at y=20 above the banner.
                ColumnText.showTextAligned(over, Element.ALIGN_CENTER, new Phrase(textAsChunk), 50, 20, 0);

                try {
                    // Called once per page with the copy's data and the value 18; its
                    // AssinadorException is turned into DocumentException keeping only the
                    // message.
                    TratadorCRC.adicionaCodigoCrcNoPdf(stamper, 18, documentoCopia, true);
                } catch (AssinadorException e) {
                    throw new DocumentException(e.getMessage());
                }

            }

            Rectangle rectangle = stamper.getReader().getPageSizeWithRotation(i);
            rectangle.setBackgroundColor(new BaseColor(41, 50, 88));
            // Setting the top to 18 cuts the page rectangle down to a strip along the bottom edge
            // at the full page width.
            rectangle.setTop(18);

            over.rectangle(rectangle);

            Font f = new Font(bf, 8);
            f.setColor(BaseColor.WHITE);

            Chunk tarjaCopia = new Chunk(txt1, f);
            // Drawn after the strip so the white text lies on the dark background, starting at
            // (10,5).
            ColumnText.showTextAligned(over, Element.ALIGN_LEFT, new Phrase(tarjaCopia), 10, 5, 0);
        }
    }

    /**
     * True when the content holds at least one signature; content that cannot be parsed raises
     * instead of returning false.
     */
    public boolean isConteudoAssinado(byte[] conteudo) throws AssinadorException {
        Integer qtdAssinaturas = qtdAssinaturas(conteudo);
        if (qtdAssinaturas > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Se o PDF já estiver assinado, este método retorna true.
     */
    public static boolean isConteudoAssinado(PdfReader reader) throws AssinadorException {
        // Static form used while a stamper is open, so no extra parse of the bytes is needed.
        Integer qtdAssinaturas = qtdAssinaturas(reader);
        if (qtdAssinaturas > 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Parses the bytes with a fresh reader just to count signatures.
     */
    private int qtdAssinaturas(byte[] conteudo) throws AssinadorException {
        Integer ret = 0;

        try {
            // Content that cannot be parsed is logged and raised, so isConteudoAssinado(byte[])
            // does not call it unsigned.
            PdfReader reader = new PdfReader(new ByteArrayInputStream(conteudo));
            ret = qtdAssinaturas(reader);
        } catch (IOException ex) {
            // The parse failure is logged, then raised, so callers never treat unreadable content
            // as unsigned.
            Logger.getLogger(AssinadorPdfCrc.class.getName()).log(Level.SEVERE, null, ex);
            throw new AssinadorException(MSG_PDF_NAO_CARREGADO, ex);
        }
        return ret;
    }

    /**
     * Returns the smallest n from 1 for which no field Signature<n> exists, e.g. 3 when Signature1
     * and Signature2 exist, or 1 when only Signature2 exists. The loop stops at 1000, which is
     * returned when 1 to 999 are all taken; an exception is logged and the current n returned.
     */
    private int getEmptySlotAssinatura(PdfReader pr) {
        int ret = 1;
        AcroFields fields = pr.getAcroFields();

        try {
            for (; ret < 1000; ret++) {
                if (fields.getField(PREFIXO_SIGNATURE_FIELD + ret) == null) {
                    break;
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(AssinadorPdfCrc.class.getName()).log(Level.SEVERE, null, ex);
        }

        return ret;
    }

    /**
     * Counts the signature names AcroFields reports; any failure, parse problem included, becomes
     * the bad file message.
     */
    public static int qtdAssinaturas(PdfReader reader) throws AssinadorException {
        int retorno = 0;
        try {
            AcroFields fields = reader.getAcroFields();
            retorno = fields.getSignatureNames().size();
        } catch (Exception ex) {
            throw new AssinadorException(MSG_DOC_ERRO);
        }

        return retorno;
    }

    /**
     * @return the certificado
     */
    public Certificado getCertificado() {
        return certificado;
    }

    /**
     * @param certificado the certificado to set
     */
    public void setCertificado(Certificado certificado) {
        this.certificado = certificado;
    }

    /**
     * @return the provider
     */
    public String getProvider() {
        return provider;
    }

    /**
     * @param provider the provider to set
     */
    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Builds a vertical strip 15 points wide spanning the full page height; the slot index picks
     * its x position. With a page right edge of 595 in the single page layout, index 1 gives 580
     * to 595, index 2 gives 562 to 577 and index 3 gives 552 to 567; index 5 starts 15 points in
     * from the left edge. The multipage layout steps by 10, e.g. index 2 gives 570 to 585.
     */
    private Rectangle getRectangleSignaturePage(PdfReader reader, int page, boolean assinaturaMultipasPaginas, Integer idxAssinatura) {
        float top = reader.getPageSizeWithRotation(page).getTop();
        float bottom = reader.getPageSizeWithRotation(page).getBottom();
        int rotation = reader.getPageRotation(page);
        final float left;
        if (!assinaturaMultipasPaginas) {
            switch (idxAssinatura) {
                case 1:
                    left = reader.getPageSizeWithRotation(page).getRight() - 15;
                    break;
                case 2:
                    left = reader.getPageSizeWithRotation(page).getRight() - 33;
                    break;
                case 3:
                    left = reader.getPageSizeWithRotation(page).getRight() - 43;
                    break;
                default:
                    // Index 4 and above move to the left edge, index 4 itself sitting right on it.
                    left = reader.getPageSizeWithRotation(page).getLeft() + 15 * (idxAssinatura - 4);
                    break;

            }
        } else {
            if (idxAssinatura > 3) {
                left = reader.getPageSizeWithRotation(page).getLeft() + 10 * (idxAssinatura - 4);
            } else {
                left = reader.getPageSizeWithRotation(page).getRight() - (5 + 10 * idxAssinatura);
            }
        }

        float right = left + 15;
        Rectangle r = new Rectangle(left, bottom, right, top);
        // The page rotation is copied so the strip follows rotated pages.
        r.setRotation(rotation);

        return r;
    }

    public static String getTarjaAssinatura(Date dataAssinatura, String nomeAssinatura, String codVerificador) {
        // Delegates without masking the name.
        return getTarjaAssinatura(dataAssinatura, nomeAssinatura, codVerificador, false);
    }

    /**
     * Builds the signature banner text: the name, masked by Utils.mascaraCpf when mascaraCpf is
     * true, followed by date and time in the patterns dd/MM/yyyy and HH:mm:ss, formatted in the
     * JVM's default time zone.
     */
    public static String getTarjaAssinatura(Date dataAssinatura, String nomeAssinatura, String codVerificador, boolean mascaraCpf) {
        String alias;
        if (mascaraCpf) {
            alias = Utils.mascaraCpf(nomeAssinatura);
        } else {
            alias = nomeAssinatura;
        }
        String apenasData = new SimpleDateFormat("dd/MM/yyyy").format(dataAssinatura);
        String apenasHora = new SimpleDateFormat("HH:mm:ss").format(dataAssinatura);
        return "Assinado digitalmente por: " + alias + " em " + apenasData + " às " + apenasHora + " conforme MP no- 2.200-2 de 24/08/2001.";
    }

    /**
     * Scans fields named qtd_ass_ followed by digits and returns the value of the first one whose
     * first widget sits on page pg and whose value is all digits; otherwise 0. Example: field
     * qtd_ass_1 on page 2 with value "2" gives 2 for page 2 and 0 for every other page. With
     * several matches on one page, the map's iteration order decides which one wins.
     */
    public static Integer getQtdAssField(PdfReader reader, int pg) {

        AcroFields af = reader.getAcroFields();

        Map<String, AcroFields.Item> items = af.getFields();

        for (Map.Entry<String, AcroFields.Item> item : items.entrySet()) {
            String name = item.getKey();

            if (name.matches("qtd_ass_\\d+")) {
                if (!af.getFieldPositions(name).isEmpty()) {

                    int page = (af.getFieldPositions(name).get(0)).page;
                    if (page == pg) {
                        String qtd = af.getField(name);
                        if (qtd != null && !qtd.isEmpty() && qtd.matches("\\d+")) {
                            // A digit string too large for int makes parseInt fail; the error is
                            // swallowed and the scan goes on to the next field.
                            try {
                                return Integer.parseInt(qtd);
                            } catch (Exception e) {
                            }
                        }
                    }

                }
            }
        }

        return 0;
    }

}
