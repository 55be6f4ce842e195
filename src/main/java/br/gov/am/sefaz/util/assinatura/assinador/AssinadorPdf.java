package br.gov.am.sefaz.util.assinatura.assinador;

import br.gov.am.sefaz.util.assinatura.Certificado;
import br.gov.am.sefaz.util.assinatura.exceptions.AssinadorException;
import br.gov.am.sefaz.util.assinatura.exceptions.ChavePrivadaIndisponivelException;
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

@Deprecated
public class AssinadorPdf implements IAssinador {

    private Certificado certificado;
    private String provider;
    private static final String MSG_DOC_ERRO = "Arquivo pdf com erro e não pode ser assinado. Tente regerar o arquivo.";
    private static final String MSG_CHAVE_INDISPONIVEL = "Chave privada indisponível.";
    private static final String MSG_CHAVE_NAO_ENCONTRADA = "Não foi possivel localizar chave privada para:";
    private static final String MSG_PDF_NAO_CARREGADO = "Não foi possível carregar o conteudo PDF.";
    private static final String MSG_ERR_DEFINICAO_ASSINATURA = "Erro criando definição de assinatura(Stamper).";
    private static final String MSG_ERR_ADD_PAGINA_INICIAL = "Erro adicionando numeração nas páginas.";
    private static final String MSG_ERR_ADD_MARCA_VISUAL = "Erro adicionando marca visual da assinatura.";
    private static final String MSG_ERR_ASSINANDO_DOCUMENTO = "Erro assinando documento.";
    private static final String PREFIXO_SIGNATURE_FIELD = "Signature";

    private static final Logger LOGGER = Logger.getLogger(AssinadorPdf.class.getName());

    /**
     * This constructor leaves provider null until setProvider is called.
     */
    public AssinadorPdf(Certificado certificado) {
        this.certificado = certificado;
    }

    /**
     * The keystore provider's name is kept so that signing uses the same provider that loaded the
     * key.
     */
    public AssinadorPdf(File f, String type, String alias, String pass) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore store = KeyStore.getInstance(type);
        try (InputStream stream = new FileInputStream(f)) {
            store.load(stream, pass.toCharArray());
        }
        this.certificado = new Certificado(store, null, pass, alias, null);
        this.provider = store.getProvider().getName();
    }

    /**
     * The stream is read fully and then closed here, so callers must not reuse it.
     */
    public AssinadorPdf(InputStream stream, String type, String alias, String pass) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore store = KeyStore.getInstance(type);
        store.load(stream, pass.toCharArray());
        stream.close();
        this.certificado = new Certificado(store, null, pass, alias, null);
        this.provider = store.getProvider().getName();
    }

    @Override
    public byte[] assinar(byte[] conteudo) {
        return assinar(conteudo, "SHA-256");
    }

    public byte[] assinar(byte[] conteudo, String digestAlgorithm) {
        LOGGER.log(Level.INFO, "Iniciando processo de assinatura do conteudo.");
        KeyStore.PrivateKeyEntry keyEntry = null;
        PdfReader reader;
        byte[] assinado = null;
        try {
            keyEntry = this.certificado.getChavePrivada();
        } catch (ChavePrivadaIndisponivelException ex) {
            // A key that cannot be obtained leaves keyEntry null. The check below then turns it
            // into a logged and raised failure.
            Logger.getLogger(AssinadorPdf.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            if (keyEntry == null) {
                throw new AssinadorException("Nao foi possivel localizar chave privada para:" + this.certificado.getAlias());
            }

            Certificate[] chain = keyEntry.getCertificateChain();
            reader = new PdfReader(conteudo);
            // A reader marked as rebuilt had to reconstruct a broken cross-reference table. Such
            // input is refused before anything is written.
            if (reader.isRebuilt()) {
                throw new AssinadorException(MSG_DOC_ERRO);
            }
            ByteArrayOutputStream fout = new ByteArrayOutputStream();

            // The true flag opens the stamper in append mode. Earlier revisions and their
            // signatures are kept and the new signature is added as an incremental update. The
            // null char keeps the file's PDF version.
            PdfStamper stamper = PdfStamper.createSignature(reader, fout, '\0', null, true);
            PdfSignatureAppearance appearance = stamper.getSignatureAppearance();

            // When no layer 2 text is present, a visible box goes on page 1. Its name comes from
            // the input size, so a 5000-byte input gets field sig5000.
            if (appearance.getLayer2Text() == null) {
                appearance.setLayer2Text(this.certificado.getAlias());
                appearance.setVisibleSignature(new Rectangle(36, 748, 144, 780), 1, "sig" + conteudo.length);
            } else {
                appearance.setLayer2Text(appearance.getLayer2Text().concat(this.certificado.getAlias()));
            }
            // This certifies a document not signed yet while still allowing form filling; a
            // certification after other signatures is invalid.
            if (!isConteudoAssinado(reader)) {
                appearance.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_FORM_FILLING);
            }
            ExternalSignature es = new PrivateKeySignature(keyEntry.getPrivateKey(), digestAlgorithm, this.provider);
            ExternalDigest digest = new BouncyCastleDigest();
            // 16384 bytes are reserved in the file for the CMS signature, and the chain must fit
            // inside that. The three nulls mean no CRL, no OCSP response and no timestamp are
            // embedded.
            MakeSignature.signDetached(appearance, digest, es, chain, null, null, null, 16384, MakeSignature.CryptoStandard.CMS);
            fout.flush();
            fout.close();
            assinado = fout.toByteArray();
            reader.close();
        } catch (Exception e) {
            // Every failure in this overload, including a missing key, is logged and raised, as
            // the interface method declares no checked exception.
            LOGGER.log(Level.INFO, e.toString(), e);
            throw new IllegalStateException(e);
        }
        return assinado;

    }

    public byte[] assinar(byte[] conteudo, String textoMarcaLateral, boolean numeraPaginas, int numeroPaginaInicial, String digestAlgorithm) throws AssinadorException {
        KeyStore.PrivateKeyEntry keyEntry = null;
        PdfReader reader = null;
        Certificate[] chain = null;
        PdfStamper stamper = null;
        PdfSignatureAppearance appearance = null;
        ExternalSignature es = null;
        ExternalDigest digest = null;
        ByteArrayOutputStream bout = null;

        // obtém a chave privada controlando a ocorrência de exceções.
        try {
            keyEntry = this.certificado.getChavePrivada();
        } catch (ChavePrivadaIndisponivelException ex) {
            throw new AssinadorException(MSG_CHAVE_INDISPONIVEL, ex);
        }
        if (keyEntry == null) {
            throw new AssinadorException(MSG_CHAVE_NAO_ENCONTRADA + this.certificado.getAlias());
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
        // Adiciona a numeração das folhas, mediante parâmetros
        if (numeraPaginas) {
            try {
                // Folio numbers are stamped only when the input has no signature yet, so later
                // signers leave the page content as it is.
                adicionaNumeracaoDePaginas(stamper, numeroPaginaInicial, !isConteudoAssinado(stamper.getReader()));
            } catch (Exception ex) {
                throw new AssinadorException(MSG_ERR_ADD_PAGINA_INICIAL, ex);
            }
        }
        // Adiciona marca visual da assinatura, mediante parâmetros
        if (textoMarcaLateral != null && !textoMarcaLateral.isEmpty()) {
            try {
                // This overload always uses the multi-page positioning scheme.
                adicionaMarcaVisualDaAssinatura(reader, appearance, textoMarcaLateral, true);
            } catch (Exception ex) {
                throw new AssinadorException(MSG_ERR_ADD_MARCA_VISUAL, ex);
            }
        }
        es = new PrivateKeySignature(keyEntry.getPrivateKey(), digestAlgorithm, this.provider);
        digest = new BouncyCastleDigest();
        byte[] assinado = new byte[]{};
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

    public byte[] assinar(byte[] conteudo, String textoMarcaLateral, boolean numeraPaginas, int numeroPaginaInicial, String digestAlgorithm, boolean primeiraAssinatura) throws AssinadorException {
        KeyStore.PrivateKeyEntry keyEntry = null;
        PdfReader reader = null;
        Certificate[] chain = null;
        PdfStamper stamper = null;
        PdfSignatureAppearance appearance = null;
        ExternalSignature es = null;
        ExternalDigest digest = null;
        ByteArrayOutputStream bout = null;

        // obtém a chave privada controlando a ocorrência de exceções.
        try {
            keyEntry = this.certificado.getChavePrivada();
        } catch (ChavePrivadaIndisponivelException ex) {
            throw new AssinadorException(MSG_CHAVE_INDISPONIVEL, ex);
        }
        if (keyEntry == null) {
            throw new AssinadorException(MSG_CHAVE_NAO_ENCONTRADA + this.certificado.getAlias());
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
        // Adiciona a numeração das folhas, mediante parâmetros
        if (numeraPaginas) {
            try {
                // Here the caller decides whether folio numbers are drawn, and the existing
                // signatures are not checked.
                adicionaNumeracaoDePaginas(stamper, numeroPaginaInicial, primeiraAssinatura);
            } catch (Exception ex) {
                throw new AssinadorException(MSG_ERR_ADD_PAGINA_INICIAL, ex);
            }
        }
        // Adiciona marca visual da assinatura, mediante parâmetros
        if (textoMarcaLateral != null && !textoMarcaLateral.isEmpty()) {
            try {
                adicionaMarcaVisualDaAssinatura(reader, appearance, textoMarcaLateral, true);
            } catch (Exception ex) {
                throw new AssinadorException(MSG_ERR_ADD_MARCA_VISUAL, ex);
            }
        }
        es = new PrivateKeySignature(keyEntry.getPrivateKey(), digestAlgorithm, this.provider);
        digest = new BouncyCastleDigest();
        byte[] assinado = new byte[]{};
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

    /*
     * Assinatura Destacada
     * 
     * Adicionaremos a signature field na ultima pagina do PDF
     */
    public File assinarEmArquivo(PdfReader reader, String textoMarcaLateral, boolean numeraPaginas, int numeroPaginaInicial, String digestAlgorithm, boolean primeiraAssinatura, boolean assinaturaMultipasPaginas) throws AssinadorException {
        KeyStore.PrivateKeyEntry keyEntry = null;
        Certificate[] chain = null;
        PdfStamper stamper = null;
        PdfSignatureAppearance appearance = null;
        ExternalSignature es = null;
        ExternalDigest digest = null;
        File f = null;

        // obtém a chave privada controlando a ocorrência de exceções.
        try {
            keyEntry = this.certificado.getChavePrivada();
        } catch (ChavePrivadaIndisponivelException ex) {
            throw new AssinadorException(MSG_CHAVE_INDISPONIVEL, ex);
        }
        if (keyEntry == null) {
            throw new AssinadorException(MSG_CHAVE_NAO_ENCONTRADA + this.certificado.getAlias());
        }
        chain = keyEntry.getCertificateChain();

        try {
            if (reader.isRebuilt()) {
                throw new AssinadorException(MSG_DOC_ERRO);
            }
        } catch (AssinadorException e) {
            throw e;
        } catch (Exception e) {
            throw new AssinadorException(MSG_PDF_NAO_CARREGADO, e);
        }

        try {
            // The temp file is created before any PDF work. An error after this point leaves the
            // file behind.
            f = File.createTempFile("ass_", ".pdf");
        } catch (Exception ex) {
            throw new AssinadorException("Não foi possível criar o arquivo temporário.", ex);
        }

        // The flag is static, so it stays set for every later PdfReader in the JVM.
        try {
            // permite abrir PDFs protegidos por senha de proprietário
            PdfReader.unethicalreading = true;
            reader = new PdfReader(reader);
            // The output stream is null and the temp file f is given instead, so the signed result
            // is written to f. f is what this method returns.
            stamper = PdfStamper.createSignature(reader, null, '\0', f, true);
        } catch (Exception ex) {
            throw new AssinadorException(MSG_ERR_DEFINICAO_ASSINATURA, ex);
        }

        appearance = stamper.getSignatureAppearance();
        // Adiciona a numeração das folhas, mediante parâmetros
        if (numeraPaginas) {
            try {
                adicionaNumeracaoDePaginas(stamper, numeroPaginaInicial, primeiraAssinatura);
            } catch (Exception ex) {
                throw new AssinadorException(MSG_ERR_ADD_PAGINA_INICIAL, ex);
            }
        }
        // Adiciona marca visual da assinatura, mediante parâmetros
        if (textoMarcaLateral != null && !textoMarcaLateral.isEmpty()) {
            try {
                // The page reader is the copy made above, so signature slots and field counts come
                // from that copy.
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
                // The stamper is closed even when signing fails. On failure the exception is still
                // thrown and f is not returned.
                stamper.getWriter().freeReader(reader);
                stamper.close();
            } catch (DocumentException | IOException ex) {
                LOGGER.log(Level.SEVERE, ex.toString(), ex);
            }
        }
        return f;

    }

    @Override
    public boolean isDocumentoAssinado(byte[] documento) {
        //TODO: Implementar logica para verificar se o documento pdf esta assinado.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Este método coloca na área de assinatura a tarja contendo os textos com informações sobre a assinatura, como data e assinante.
     * <br/>
     *
     * @param reader
     * @param appearance
     * @param texto
     * @param assinaturaMultipasPaginas - define o esquema de posicionamento da marca na página
     *
     * @throws DocumentException
     * @throws IOException
     */
    private void adicionaMarcaVisualDaAssinatura(PdfReader reader, PdfSignatureAppearance appearance, String texto, boolean assinaturaMultipasPaginas) throws DocumentException, IOException {
        // quantidade de páginas do documento
        Integer paginas = reader.getNumberOfPages();
        Rectangle rect = null;
        Integer idxAssinatura = getEmptySlotAssinatura(reader);

        try {
            // analise em todas as paginas para descobrir qual a posição da assinatura nelas (q podem mudar se orientation landscape)
            for (int pg = 1; pg <= paginas; pg++) {
                // The slot number is offset by the count kept in the page's qtd_ass_ field. For
                // example, a free slot of 2 on a page whose qtd_ass_ field holds 1 places the
                // strip at position 3.
                int qtdAss = idxAssinatura + getQtdAssField(reader, pg);
                Rectangle rectPagina = getRectangleSignaturePage(reader, pg, assinaturaMultipasPaginas, qtdAss);
                // Only the last page's rectangle survives the loop. It becomes the rectangle of
                // the visible field, while every other page gets the mark drawn in its own
                // rectangle.
                rect = rectPagina; // pegamos a última manipulada apenas para criar o signature field

                if (pg < paginas) {
                    Utils.adicionaMarcaLateral(appearance.getStamper(), pg, rectPagina, texto);
                }
            }
        } catch (Exception ex) {
            // A failure on any page is only logged. The signing still goes on with whatever
            // rectangle was computed last.
            LOGGER.log(Level.SEVERE, ex.toString(), ex);
        }

        // The field goes on the last page and is named with the same prefix the slot search looks
        // for. A Signature3 made here makes the next search on the signed output return 4.
        appearance.setVisibleSignature(rect, paginas, PREFIXO_SIGNATURE_FIELD + idxAssinatura);

        // borda tracejada e texto vertical na camada 2 da aparência
        PdfTemplate layer2 = appearance.getLayer(2);
        layer2.getBoundingBox().setBorder(Rectangle.LEFT);
        layer2.getBoundingBox().setBorderColor(CMYKColor.DARK_GRAY);
        layer2.setLineDash(10f);

        BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.EMBEDDED);
        layer2.beginText();
        layer2.setFontAndSize(bf, 8);
        layer2.setColorFill(BaseColor.GRAY);
        // The text is rotated 90 degrees, so it reads bottom to top inside the narrow vertical
        // strip, starting at 10,10 of the template.
        layer2.showTextAligned(Element.ALIGN_LEFT, texto, 10, 10, 90);
        layer2.endText();

    }

    /**
     *
     * @param stamper
     * @param pagInicial
     * @param primeiraAssinatura
     * @throws com.itextpdf.text.DocumentException
     * @throws java.io.IOException
     */
    private void adicionaNumeracaoDePaginas(PdfStamper stamper, Integer pagInicial, boolean primeiraAssinatura) throws DocumentException, IOException {
        //Adicionando a paginação
        if (primeiraAssinatura) {
            Integer paginas = stamper.getReader().getNumberOfPages();
            BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.EMBEDDED);
            for (int i = 1; i <= paginas; i++) {
                PdfContentByte over = stamper.getOverContent(i);
                // A white box goes down before the label so the number stays readable over page
                // content.
                Rectangle rectFolha = new Rectangle(80f, 10f, 20f, 20f);
                rectFolha.setBackgroundColor(BaseColor.WHITE);
                over.rectangle(rectFolha);
                over.beginText();
                over.setFontAndSize(bf, 12);
                over.setTextMatrix(30, 30);
                over.setColorFill(BaseColor.BLACK);
                over.showTextAligned(Element.ALIGN_CENTER, "Folha: " + (pagInicial + i), 50, 10, 0);
                over.endText();
            }
        }
    }

    /**
     *
     * @param conteudo
     * @param textoMarcaLateral
     * @param numeroPaginaInicial
     * @param codOrigem
     * @param nrMemorando
     * @param assinaturaMultipasPaginas - define o esquema de posicionamento da marca na página
     * @return byte[]
     * @throws AssinadorException
     */
    public byte[] assinarMemo(byte[] conteudo, String textoMarcaLateral, int numeroPaginaInicial, String codOrigem, String nrMemorando, boolean assinaturaMultipasPaginas) throws AssinadorException {
        KeyStore.PrivateKeyEntry keyEntry = null;
        PdfReader reader = null;
        Certificate[] chain = null;
        PdfStamper stamper = null;
        PdfSignatureAppearance appearance = null;
        ExternalSignature es = null;
        ExternalDigest digest = null;
        ByteArrayOutputStream bout = null;

        // obtém a chave privada controlando a ocorrência de exceções.
        try {
            keyEntry = this.certificado.getChavePrivada();
        } catch (ChavePrivadaIndisponivelException ex) {
            throw new AssinadorException(MSG_CHAVE_INDISPONIVEL, ex);
        }
        if (keyEntry == null) {
            throw new AssinadorException(MSG_CHAVE_NAO_ENCONTRADA + this.certificado.getAlias());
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
        // Adiciona a numeração das folhas e a tarja de cópia no rodapé
        try {
            adicionaNumeracaoMemo(stamper, numeroPaginaInicial, codOrigem, nrMemorando);
        } catch (Exception ex) {
            throw new AssinadorException(MSG_ERR_ADD_PAGINA_INICIAL, ex);
        }
        // Adiciona marca visual da assinatura, mediante parâmetros
        if (textoMarcaLateral != null && !textoMarcaLateral.isEmpty()) {
            try {
                adicionaMarcaVisualDaAssinatura(reader, appearance, textoMarcaLateral, assinaturaMultipasPaginas);
            } catch (Exception ex) {
                throw new AssinadorException(MSG_ERR_ADD_MARCA_VISUAL, ex);
            }
        }
        // The memo path always uses SHA-256, whatever digest the other overloads accept.
        es = new PrivateKeySignature(keyEntry.getPrivateKey(), "SHA-256", this.provider);
        digest = new BouncyCastleDigest();

        byte[] assinado = new byte[]{};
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
     *
     * @param stamper
     * @param pagInicial
     * @param codOrigem
     * @param nrMemorando
     *
     * @throws com.itextpdf.text.DocumentException
     * @throws java.io.IOException
     */
    public void adicionaNumeracaoMemo(PdfStamper stamper, Integer pagInicial, String codOrigem, String nrMemorando) throws DocumentException, IOException {

        Integer paginas = stamper.getReader().getNumberOfPages();
        BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.EMBEDDED);
        String txt1 = "Cópia de documento, para visualizar o documento original acesse: https://sistemas.orgao.example/edoc/" + codOrigem;

        for (int i = 1; i <= paginas; i++) {
            PdfContentByte over = stamper.getOverContent(i);
            // A null pagInicial skips the folio label but still draws the copy bar.
            if (pagInicial != null) {
                Chunk textAsChunk = new Chunk("Folha: " + (pagInicial + i), new Font(bf, 12));

                ColumnText.showTextAligned(over, Element.ALIGN_CENTER, new Phrase(textAsChunk), 50, 20, 0);
            }

            Rectangle rectangle = stamper.getReader().getPageSizeWithRotation(i);
            rectangle.setBackgroundColor(new BaseColor(41, 50, 88));
            // The page-sized rectangle is cut down to a bar from the page bottom up to y 18. The
            // white 8-point text at y 5 is drawn after it so it sits on top.
            rectangle.setTop(18f);
            over.rectangle(rectangle);

            Font fonte = new Font(bf, 8);
            fonte.setColor(BaseColor.WHITE);
            Chunk tarjaCopia = new Chunk(txt1, fonte);
            ColumnText.showTextAligned(over, Element.ALIGN_LEFT, new Phrase(tarjaCopia), 10, 5, 0);

        }
    }

    /**
     * Verifica se o conteúdo está assinado baseado na quantidade de assinaturas.
     * <br/><b>ATENÇÃO:</b> Este método não verifica se o conteúdo está válido.
     *
     * @param conteudo conteúdo a ser verificado
     * @return true se houver ao menos uma assinatura
     * @throws AssinadorException
     */
    public boolean isConteudoAssinado(byte[] conteudo) throws AssinadorException {

        Integer qtdAssinaturas = qtdAssinaturas(conteudo);
        // Only the signature count is checked. Validity is not checked.
        if (qtdAssinaturas > 0) {
            return true;
        }
        return false;
    }

    /**
     * Verifica se o conteúdo está assinado baseado na quantidade de assinaturas.
     * <br/><b>ATENÇÃO:</b> Este método não verifica se o conteúdo está válido.
     *
     * @param reader
     * @return true se houver ao menos uma assinatura
     * @throws AssinadorException
     */
    public static boolean isConteudoAssinado(PdfReader reader) throws AssinadorException {

        Integer qtdAssinaturas = qtdAssinaturas(reader);
        if (qtdAssinaturas > 0) {
            return true;
        }
        return false;
    }

    /**
     * Verifica a quantidade de assinaturas a partir do array de bytes.
     *
     * @param conteudo
     * @return int
     * @throws AssinadorException
     */
    private int qtdAssinaturas(byte[] conteudo) throws AssinadorException {
        Integer ret = 0;
        try {
            PdfReader reader = new PdfReader(new ByteArrayInputStream(conteudo));
            ret = qtdAssinaturas(reader);
        } catch (IOException ex) {
            // A read error is logged and raised, so unreadable content is not taken as unsigned.
            Logger.getLogger(AssinadorPdf.class.getName()).log(Level.SEVERE, null, ex);
            throw new AssinadorException(MSG_PDF_NAO_CARREGADO, ex);
        }
        return ret;
    }

    /**
     * Obtém o índice de uma assinatura vazia - como item não utilizado para coordenar na hora de criar o Signature Field
     *
     * @param pr
     *
     * @return int
     *
     */
    private int getEmptySlotAssinatura(PdfReader pr) {
        // This finds the first number from 1 to 999 with no field named Signature plus that
        // number. If Signature1 and Signature2 exist, the result is 3. When all 999 are taken, or
        // the lookup throws, the counter's current value is returned, which can be 1000.
        int ret = 1;
        AcroFields fields = pr.getAcroFields();

        try {
            while (ret < 1000) {
                String item = fields.getField(PREFIXO_SIGNATURE_FIELD + ret);
                if (item == null) {
                    return ret;
                }
                ret++;
            }

        } catch (Exception ex) {
            Logger.getLogger(AssinadorPdf.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * Obtém a quantidade de assinaturas a partir de um objeto do tipo PdfReader.
     *
     * @param reader
     * @return int
     * @throws AssinadorException
     */
    public static int qtdAssinaturas(PdfReader reader) throws AssinadorException {
        int retorno = 0;
        try {
            // conta os campos de assinatura do documento
            AcroFields fields = reader.getAcroFields();
            // This counts only fields that hold a signature. Empty signature fields are not
            // counted.
            retorno = fields.getSignatureNames().size();
            return retorno;
        } catch (Exception ex) {
            // Any failure while reading the form fields is reported as a damaged file.
            throw new AssinadorException(MSG_DOC_ERRO);
        }

    }

    public Certificado getCertificado() {
        return certificado;
    }

    public void setCertificado(Certificado certificado) {
        this.certificado = certificado;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Monta a faixa vertical (altura total da página) onde fica a marca da assinatura, cuja posição horizontal depende do índice da assinatura.
     *
     * @param reader
     * @param page
     * @param assinaturaMultipasPaginas
     * @param idxAssinatura
     *
     * @return
     */
    private Rectangle getRectangleSignaturePage(PdfReader reader, int page, boolean assinaturaMultipasPaginas, Integer idxAssinatura) {
        // altura do retângulo
        float top = reader.getPageSizeWithRotation(page).getTop();
        float bottom = reader.getPageSizeWithRotation(page).getBottom();

        int rotation = reader.getPageRotation(page);
        float left;
        if (!assinaturaMultipasPaginas) {
            // Each strip is 15 units wide and runs the full page height. In this scheme slots 1 to
            // 3 sit at fixed offsets from the right edge, at right minus 15, 33 and 43. On a page
            // whose right edge is 612, slot 1 spans 597 to 612 and slot 2 spans 579 to 594. From
            // slot 4 on, strips move to the left edge, with slot 4 at left plus 0 and slot 5 at
            // left plus 15.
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
                    // a partir do 4o ira alinhar do lado esquerdo
                    left = reader.getPageSizeWithRotation(page).getLeft() + (15 * (idxAssinatura - 4));
                    break;

            }
        } else {
            // In the multi-page scheme the step is 10 instead of 15. Slots 1 to 3 give right minus
            // 15, 25 and 35, and slot 4 onward gives left plus 10 times (index minus 4), so slot 6
            // starts at left plus 20.
            if (idxAssinatura > 3) { // aí usa o lado esquerdo enquanto tiver mais que 3
                left = reader.getPageSizeWithRotation(page).getLeft() + (10f * (idxAssinatura - 4));
            } else {
                left = reader.getPageSizeWithRotation(page).getRight() - (5f + (10f * idxAssinatura));
            }
        }
        float right = left + 15;

        Rectangle rect = new Rectangle(left, bottom, right, top);

        // mantém a rotação da página
        rect.setRotation(rotation);

        return rect;
    }

    /**
     * Monta a tarja do documento com as informações de quando e quem assinou e qual o código verificador.
     *
     * @param dataAssinatura
     * @param nomeAssinatura
     * @param codVerificador
     *
     * @return String
     *
     */
    public static String getTarjaAssinatura(Date dataAssinatura, String nomeAssinatura, String codVerificador) {
        return getTarjaAssinatura(dataAssinatura, nomeAssinatura, codVerificador, false);
    }

    /**
     * Monta a tarja do documento com as informações de quando e quem assinou e qual o código verificador.
     *
     * @param dataAssinatura
     * @param nomeAssinatura
     * @param codVerificador
     * @param mascaraCpf aplica a máscara de CPF ao nome do assinante
     *
     * @return String
     *
     */
    public static String getTarjaAssinatura(Date dataAssinatura, String nomeAssinatura, String codVerificador, boolean mascaraCpf) {

        String alias;
        if (mascaraCpf) {
            // With the mask flag on, the name is passed through the CPF mask before it goes into
            // the text.
            alias = Utils.mascaraCpf(nomeAssinatura);
        } else {
            alias = nomeAssinatura;
        }

        // Both parts are formatted in the JVM's default time zone, as day/month/year and 24-hour
        // time.
        String apenasData = new SimpleDateFormat("dd/MM/yyyy").format(dataAssinatura);
        String apenasHora = new SimpleDateFormat("HH:mm:ss").format(dataAssinatura);
        return "Assinado digitalmente por: " + alias + " em " + apenasData + " às " + apenasHora
                + " conforme MP no- 2.200-2 de 24/08/2001. Verificador: " + codVerificador;
    }

    /**
     * Obtém o valor atual do field qtd_ass_X, onde X é o indíce do item numérico, na página informada
     *
     * @param reader
     * @param pg
     *
     * @return
     *
     */
    public static Integer getQtdAssField(PdfReader reader, int pg) {

        // percorre todos os fields procurando os qtd_ass_X posicionados na página
        AcroFields af = reader.getAcroFields();
        Map<String, AcroFields.Item> items = af.getFields();
        for (Map.Entry<String, AcroFields.Item> item : items.entrySet()) {
            String name = item.getKey();
            // Only names of the form qtd_ass_ followed by digits count. Each field is tested
            // against the page of its first widget only.
            if (name.matches("qtd_ass_\\d+")) {

                if (!af.getFieldPositions(name).isEmpty()) {
                    int page = af.getFieldPositions(name).get(0).page;

                    if (page == pg) {
                        String qtd = af.getField(name);
                        // Only a digits-only value is parsed. A value too large for an int makes
                        // parseInt throw, and the loop then moves on. If several such fields sit
                        // on the page, the first one met in the map wins. With no usable field the
                        // result is 0.
                        if (qtd != null && !qtd.isEmpty() && qtd.matches("\\d+")) {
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
