/*
 * Unit tests drive Assinar directly, without the socket, building each instance from a ConfigBean
 * over a map of parameter pairs. They check four things: the order in which
 * loadInitializationParams reports missing parameters, that executarAssinatura refuses an empty
 * list or a list without the mandatory types, which file formats incluirArquivoLista takes for
 * each system and mode, and that a large PDF becomes more than one entry. The helper falta turns a
 * missing-parameter failure into its message, or into null when nothing is missing.
 */
package br.gov.am.sefaz.assinador.dk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import br.gov.am.sefaz.assinador.dk.config.ConfigBean;
import br.gov.am.sefaz.assinador.dk.dto.FileItemDTO;
import br.gov.am.sefaz.assinador.dk.exception.ParametrosInsuficientesException;
import br.gov.am.sefaz.assinador.dk.exception.SistemaException;
import br.gov.am.sefaz.assinador.dk.model.TbTipo;
import br.gov.am.sefaz.assinador.dk.model.UrlReq;
import br.gov.am.sefaz.util.assinatura.enums.Formato;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.Test;

public class AssinarTest {

    /**
     * Arguments are read as key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps only its last
     * value.
     */
    private static Assinar assinador(String... pares) throws Exception {
        Map<String, String> mapa = new HashMap<>();
        for (int i = 0; i < pares.length; i += 2) {
            mapa.put(pares[i], pares[i + 1]);
        }
        return new Assinar(new ConfigBean(mapa));
    }

    /**
     * Returns null only when loadInitializationParams completes, so assertNull marks a complete
     * set. Any exception other than ParametrosInsuficientesException propagates and fails the
     * test.
     */
    private static String falta(String... pares) throws Exception {
        try {
            assinador(pares).loadInitializationParams();
            return null;
        } catch (ParametrosInsuficientesException e) {
            return e.getMessage();
        }
    }

    /**
     * Every file gets the same generic content type, so any difference in how two files are
     * handled comes from their names or bytes.
     */
    private static FileItemDTO arquivo(String nome, byte[] conteudo) throws Exception {
        FileItem item = new DiskFileItemFactory().createItem("arquivo", "application/octet-stream", false, nome);
        // The stream is closed before the DTO is built, so the written bytes are already in the
        // item.
        try (OutputStream out = item.getOutputStream()) {
            out.write(conteudo);
        }
        return new FileItemDTO(item);
    }

    /**
     * Parses getDocumentosJson on every call and counts the top-level array entries.
     */
    private static int documentos(Assinar assinar) {
        return JsonParser.parseString(assinar.getDocumentosJson()).getAsJsonArray().size();
    }

    /**
     * The calls trace the check order. With only usuario, ambiente is reported first. With only
     * ambiente, usuario is reported next. Then sistema is checked, then envelope for SIGED.
     */
    @Test
    public void parametrosObrigatoriosNaOrdem() throws Exception {
        assertEquals("Ambiente não informado.", falta("usuario", "1"));
        assertEquals("Usuário não informado.", falta("ambiente", "prd"));
        assertEquals("Sistema não informado.", falta("ambiente", "prd", "usuario", "1"));
        assertEquals("Envelope não informado.", falta("ambiente", "prd", "usuario", "1", "sistema", "SIGED"));
        // For SIGED, a marcador in place of envelope completes the set.
        assertNull(falta("ambiente", "prd", "usuario", "1", "sistema", "SIGED", "marcador", "M"));
        assertEquals("Classificação não informada.", falta("ambiente", "prd", "usuario", "1", "sistema", "DTE", "interessado", "2"));
        // With this code, neither usuario nor sistema is demanded, and the content is what is
        // reported missing.
        assertEquals("Conteúdo não informado.", falta("ambiente", "prd", "code", "CartorioAppletXml"));
    }

    @Test
    public void tiposObrigatoriosPrecisamDeDocumentoAntesDeAssinar() throws Exception {
        Assinar assinar = assinador("ambiente", "prd", "usuario", "1", "sistema", "SIGED", "envelope", "E");
        UrlReq pedido = new UrlReq("/assinarEnviar", null, 0, false);
        pedido.add("id", "1");
        try {
            assinar.executarAssinatura(pedido);
            fail();
        } catch (SistemaException e) {
            assertEquals("Adicione algum documento para assinar", e.getMessage());
        }

        TbTipo oficio = new TbTipo(1, "Ofício");
        TbTipo requerimento = new TbTipo(2, "Requerimento");
        requerimento.setObrigatorio(true);
        TbTipo identidade = new TbTipo(3, "Identidade");
        identidade.setObrigatorio(true);
        // cfg is reached as a field and its type list is replaced, so only Requerimento and
        // Identidade are mandatory from here on.
        assinar.cfg.setTiposDocumento(Arrays.asList(oficio, requerimento, identidade));
        // Only an Ofício is added, so both mandatory types are still absent when signing is tried
        // again.
        assinar.adicionarDocumento(oficio, null, null, Formato.PDF, null, null, 0, null, "a.pdf");
        try {
            assinar.executarAssinatura(pedido);
            fail();
        } catch (SistemaException e) {
            // The message holds one line for each missing mandatory type, in list order, and each
            // line ends in a newline.
            assertEquals("Documento \"Requerimento\" Obrigatório\nDocumento \"Identidade\" Obrigatório\n", e.getMessage());
        }
    }

    @Test
    public void formatosAceitosDependemDoSistemaEDoModo() throws Exception {
        Assinar dte = assinador("ambiente", "prd", "usuario", "1", "sistema", "DTE", "envelope", "E");
        dte.incluirDocumentosApplet();
        FileItemDTO png = arquivo("foto.png", new byte[] { (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0 });
        try {
            dte.incluirArquivoLista(new TbTipo(1, "Ofício"), png);
            fail();
        } catch (SistemaException e) {
            assertEquals("O documento foto.png precisa ser no formato PDF.", e.getMessage());
        }
        // DTE lists only .pdf, which matches the rejection of the PNG above.
        assertEquals(".pdf", dte.listFormatos());

        Assinar siged = assinador("ambiente", "prd", "usuario", "1", "sistema", "SIGED", "envelope", "E");
        siged.incluirDocumentosApplet();
        // The same PNG is accepted under SIGED with an envelope and adds one entry.
        siged.incluirArquivoLista(new TbTipo(1, "Ofício"), png);
        assertEquals(1, documentos(siged));
        // SIGED with interessado and no envelope lists only .pdf, while the XML code lists only
        // .xml.
        assertEquals(".pdf", assinador("sistema", "SIGED", "interessado", "2").listFormatos());
        assertEquals(".xml", assinador("code", "CartorioAppletXml").listFormatos());
    }

    @Test
    public void pdfAcimaDoLimiteDeVolumeEDivididoEmVolumes() throws Exception {
        Assinar assinar = assinador("ambiente", "prd", "usuario", "1", "sistema", "SIGED", "envelope", "E");
        assinar.incluirDocumentosApplet();
        // Random pixels do not compress, so six pages of 2 MB pass the 10240 KB of a volume.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document documento = new Document();
        PdfWriter.getInstance(documento, out);
        documento.open();
        // A fixed seed makes the file the same on every run. Each page holds 1000 × 700 × 3 =
        // 2,100,000 bytes of pixels.
        Random aleatorio = new Random(1);
        for (int pagina = 0; pagina < 6; pagina++) {
            byte[] pixels = new byte[1000 * 700 * 3];
            aleatorio.nextBytes(pixels);
            Image imagem = Image.getInstance(1000, 700, 3, 8, pixels);
            // Scaling changes only the size shown on the page, not the pixel data embedded.
            imagem.scaleToFit(500, 700);
            documento.newPage();
            documento.add(imagem);
        }
        documento.close();

        assinar.incluirArquivoLista(new TbTipo(1, "Ofício"), arquivo("grande.pdf", out.toByteArray()));
        JsonArray docs = JsonParser.parseString(assinar.getDocumentosJson()).getAsJsonArray();
        // Two entries result, and the one at index 1 keeps the uploaded name.
        assertEquals(2, docs.size());
        assertEquals("grande.pdf", docs.get(1).getAsJsonObject().get("path").getAsString());
    }
}
