/*
 * Integration tests sign each kind of document through /assinarEnviar and then read back what was
 * stored under the returned verification code, plus the items added to the envelope. Each test
 * opens its own session with novaSessao and configures it with iniciarSessao. It uploads files or
 * passes Base64 text, asks for the signature, and inspects the JSON reply. Ambiente.preparar runs
 * once before the tests of the class.
 */
package br.gov.am.sefaz.assinador.dk.client;

import static br.gov.am.sefaz.assinador.dk.Ambiente.assinaturasValidas;
import static br.gov.am.sefaz.assinador.dk.Ambiente.base64;
import static br.gov.am.sefaz.assinador.dk.Ambiente.cod;
import static br.gov.am.sefaz.assinador.dk.Ambiente.codigo;
import static br.gov.am.sefaz.assinador.dk.Ambiente.get;
import static br.gov.am.sefaz.assinador.dk.Ambiente.guardado;
import static br.gov.am.sefaz.assinador.dk.Ambiente.informacao;
import static br.gov.am.sefaz.assinador.dk.Ambiente.iniciarSessao;
import static br.gov.am.sefaz.assinador.dk.Ambiente.itemDoEnvelope;
import static br.gov.am.sefaz.assinador.dk.Ambiente.lista;
import static br.gov.am.sefaz.assinador.dk.Ambiente.novaSessao;
import static br.gov.am.sefaz.assinador.dk.Ambiente.pdf;
import static br.gov.am.sefaz.assinador.dk.Ambiente.texto;
import static br.gov.am.sefaz.assinador.dk.Ambiente.upload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.gov.am.sefaz.assinador.dk.Ambiente;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * assinarEnviar for each kind of document, checked in what the document server's stand-in kept.
 */
public class AssinaturaIT {

    /**
     * Compared as a substring of the text extracted from the first page of the signed PDF.
     */
    private static final String TARJA = "Assinado digitalmente por: FULANO DE TAL:123********";

    @BeforeClass
    public static void preparar() throws Exception {
        Ambiente.preparar();
    }

    @Test
    public void pdfRecebeCarimboNumeracaoCodigoEAssinatura() throws Exception {
        long sid = novaSessao();
        iniciarSessao(sid, "sistema=SIGED&envelope=" + cod("01.01.000003.000001/2026-11"));
        upload(sid, 1, "oficio.pdf", pdf(2));
        JsonObject resposta = get("/assinarEnviar?sid=" + sid + "&id=1");
        assertEquals("Assinado e enviado", resposta.getAsJsonObject("doc").get("situacao").getAsString());
        // Reads the verification code at index 0 of the reply. Later steps use that code to fetch
        // the stored bytes.
        String codigo = codigo(resposta, 0);

        byte[] pdf = guardado(codigo);
        // Exactly one valid signature is expected after a single signing.
        assertEquals(1, assinaturasValidas(pdf));
        // The first page carries the mark in its content; the last one in the signature field.
        assertTrue(texto(pdf, 1).contains(TARJA));
        // Every page, not only the first, must show its own sheet number and the verification
        // code.
        for (int pagina = 1; pagina <= 2; pagina++) {
            assertTrue(texto(pdf, pagina).contains("Folha: " + pagina));
            assertTrue(texto(pdf, pagina).contains("Código verificador: " + codigo));
        }
    }

    @Test
    public void procuracaoXmlEnviadaComAssinaturaQueOServidorConfere() throws Exception {
        long sid = novaSessao();
        String xml = "<procuracao><outorgante>" + Ambiente.CPF + "</outorgante><poderes>Assinar documentos</poderes></procuracao>";
        JsonObject json = iniciarSessao(sid, "code=" + cod("br.gov.am.sefaz.CartorioAppletXml") + "&texto=" + base64(xml));
        assertEquals(".xml", json.get("formatosAceitos").getAsString());
        // The serial of the first certificate listed is sent as cert to choose the signing
        // certificate.
        String serial = lista(json, "certificados").get(0).getAsJsonObject().get("serial").getAsString();

        JsonObject doc = get("/assinarEnviar?sid=" + sid + "&id=1&cert=" + serial).getAsJsonObject("doc");
        // The whole doc JSON is the failure message, so a failed run shows the full reply.
        assertEquals(doc.toString(), "Assinado e enviado", doc.get("situacao").getAsString());
    }

    @Test
    public void textoAssinadoComAssinaturaDestacadaEDocumentoEspelho() throws Exception {
        long sid = novaSessao();
        String envelope = "01.01.000004.000001/2026-11";
        // The second piece is a text saved in Latin-1, as many Windows editors save it.
        byte[] latin1 = "Segunda declaração.".getBytes(StandardCharsets.ISO_8859_1);
        // The two pieces travel in one texto parameter, separated by a comma. The second piece is
        // Base64 of the Latin-1 bytes, not of UTF-8.
        String pecas = base64("Declaro que recebi o processo.") + "," + Base64.getEncoder().encodeToString(latin1);
        JsonObject json = iniciarSessao(sid, "sistema=SIGED&envelope=" + cod(envelope) + "&code=" + cod("CartorioAppletTxt") + "&texto=" + pecas);
        assertEquals(2, lista(json, "docs").size());

        // The reply to the first call carries retornoEnvelope as the text "null".
        assertEquals("null", get("/assinarEnviar?sid=" + sid + "&id=1").get("retornoEnvelope").getAsString());
        String codigo = codigo(get("/assinarEnviar?sid=" + sid + "&id=2"), 0);
        // The bytes stored under the code from the second call decode in UTF-8 to the first
        // piece's text.
        assertEquals("Declaro que recebi o processo.", new String(guardado(codigo), StandardCharsets.UTF_8));
        JsonObject info = informacao(codigo);
        assertEquals("TXT", info.get("formato").getAsString());
        assertEquals("Texto Assinado", info.get("tipo").getAsString());
        // Each piece has its signed mirror document in the envelope, with the hash of the bytes
        // that were sent.
        assertEquals(1, assinaturasValidas(itemDoEnvelope(envelope, 2)));
        // SHA-256 of the bytes exactly as sent. Signum 1 keeps the BigInteger positive, and %064x
        // pads with leading zeros to 64 hex digits.
        String hash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(latin1)));
        // Whitespace is removed before the search, so a hash wrapped across lines in the page
        // still matches.
        assertTrue(texto(itemDoEnvelope(envelope, 2), 1).replaceAll("\\s", "").contains(hash));
    }

    @Test
    public void imagemEnviadaComDocumentoEspelhoAssinado() throws Exception {
        long sid = novaSessao();
        String envelope = "01.01.000005.000001/2026-11";
        iniciarSessao(sid, "sistema=SIGED&envelope=" + cod(envelope));
        // The image is read from the test resources, so the bytes compared below are the ones
        // uploaded.
        byte[] png = IOUtils.toByteArray(getClass().getResourceAsStream("/signature.png"));
        upload(sid, 1, "foto.png", png);
        String codigo = codigo(get("/assinarEnviar?sid=" + sid + "&id=1"), 0);

        // The stored file must match the upload byte for byte.
        assertArrayEquals(png, guardado(codigo));
        assertEquals("PNG", informacao(codigo).get("formato").getAsString());
        // The signed mirror page is the first item of the envelope.
        byte[] espelho = itemDoEnvelope(envelope, 1);
        assertEquals(1, assinaturasValidas(espelho));
        String texto = texto(espelho, 1);
        assertTrue(texto, texto.contains("PROTOCOLO DE ANEXAÇÃO DE ARQUIVO"));
        assertTrue(texto, texto.contains("Código verificador: " + codigo));
        assertTrue(texto, texto.contains("Formato: PNG"));
    }
}
