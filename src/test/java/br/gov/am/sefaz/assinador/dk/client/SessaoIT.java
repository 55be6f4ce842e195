/*
 * Integration tests exercise the session commands of the signing service through its socket, using
 * the Ambiente helpers. exitAss is the exception: it is called on a CartorioDsk in the same
 * process. Ambiente.preparar runs once for the class. The open test watches target/abertos.txt for
 * what the viewer received, and the autentica test reads and replaces a file named LPT1 in the
 * working directory.
 */
package br.gov.am.sefaz.assinador.dk.client;

import static br.gov.am.sefaz.assinador.dk.Ambiente.CPF_VENCIDO;
import static br.gov.am.sefaz.assinador.dk.Ambiente.NOME;
import static br.gov.am.sefaz.assinador.dk.Ambiente.get;
import static br.gov.am.sefaz.assinador.dk.Ambiente.iniciarSessao;
import static br.gov.am.sefaz.assinador.dk.Ambiente.lista;
import static br.gov.am.sefaz.assinador.dk.Ambiente.novaSessao;
import static br.gov.am.sefaz.assinador.dk.Ambiente.pdf;
import static br.gov.am.sefaz.assinador.dk.Ambiente.pedir;
import static br.gov.am.sefaz.assinador.dk.Ambiente.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.gov.am.sefaz.assinador.dk.Ambiente;
import br.gov.am.sefaz.assinador.dk.model.UrlReq;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The session jobs of the signing service, through its socket: ping, ping2, the home page,
 * getCertificado, upload, remove, open, autentica and exitAss.
 */
public class SessaoIT {

    /**
     * The slash is already percent-encoded, so the value can be appended to a query string as it
     * is.
     */
    private static final String ENVELOPE = "envelope=" + "01.01.000002.000001%2F2026-11";

    @BeforeClass
    public static void preparar() throws Exception {
        Ambiente.preparar();
    }

    @Test
    public void pingAbreSessoesNovas() throws Exception {
        JsonObject primeiro = get("/ping");
        JsonObject segundo = get("/ping");
        // The sids of two consecutive pings differ by one.
        assertEquals(primeiro.get("sid").getAsLong() + 1, segundo.get("sid").getAsLong());
        assertEquals("1.0.0", primeiro.get("version").getAsString());
        assertFalse(primeiro.get("token").getAsString().isEmpty());
        // ping2 answers with fixed JSON and opens no session.
        assertEquals("{\"sucesso\":true,\"version\":\"1.0.0\"}", pedir("GET /ping2", "", new byte[0]));
    }

    @Test
    public void respostaJsonpQuandoHaCallback() throws Exception {
        assertEquals("retorno({\"sucesso\":true,\"version\":\"1.0.0\"})", pedir("GET /ping2?callback=retorno", "", new byte[0]));
        // A callback that is not a function name gets plain JSON.
        assertEquals("{\"sucesso\":true,\"version\":\"1.0.0\"}", pedir("GET /ping2?callback=minha%20funcao", "", new byte[0]));
    }

    @Test
    public void paginaInicialMostraAVersao() throws Exception {
        String html = pedir("GET /", "", new byte[0]);
        assertTrue(html, html.startsWith("<!DOCTYPE html><html>"));
        assertTrue(html, html.contains("Version: 1.0.0"));
    }

    @Test
    public void getCertificadoAchaOCertificadoDoUsuarioETrazOsTipos() throws Exception {
        // The assertion message is the whole reply, so a failure shows why sucesso was false.
        JsonObject json = iniciarSessao(novaSessao(), "sistema=SIGED&" + ENVELOPE);
        assertTrue(json.toString(), json.get("sucesso").getAsBoolean());
        assertTrue("o PIN é pedido ao usuário", Ambiente.pinsDigitados() > 0);
        assertEquals(NOME + ":" + Ambiente.CPF, json.get("alias").getAsString());
        JsonArray tipos = lista(json, "tipos");
        // Five types come back, and the one at index 2 is Despacho.
        assertEquals(5, tipos.size());
        assertEquals("Despacho", tipos.get(2).getAsJsonObject().get("descricao").getAsString());
        assertEquals(".pdf,.jpg,.jpeg,.png,.avi,.mp4,.mov,.mp3,.dwg", json.get("formatosAceitos").getAsString());
        assertTrue(json.get("novoDocumento").getAsBoolean());
    }

    @Test
    public void getCertificadoDescartaCertificadoVencidoEParametrosFaltando() throws Exception {
        // The user whose certificate has expired gets no certificate at all.
        JsonObject vencido = get("/getCertificado?sid=" + novaSessao() + "&usuario=" + CPF_VENCIDO + "&sistema=SIGED&ambiente=prd&" + ENVELOPE);
        assertFalse(vencido.get("sucesso").getAsBoolean());
        assertEquals("Nenhum certificado encontrado para o usu&aacute;rio " + CPF_VENCIDO, vencido.get("msgErro").getAsString());

        JsonObject semSistema = iniciarSessao(novaSessao(), ENVELOPE);
        assertEquals("Sistema n&atilde;o informado.", semSistema.get("msgErro").getAsString());
    }

    @Test
    public void getCertificadoTrazDespachoParaCadaEnvelopeDoMarcador() throws Exception {
        // The marcador leads to two entries, each a Despacho built from the same text.
        JsonObject json = iniciarSessao(novaSessao(), "sistema=SIGED&marcador=PAGAMENTOS&texto=" + Ambiente.base64("<p>Pague-se.</p>"));
        JsonArray docs = lista(json, "docs");
        assertEquals(2, docs.size());
        assertEquals("Despacho", docs.get(0).getAsJsonObject().get("tipo").getAsString());
        assertFalse(json.get("novoDocumento").getAsBoolean());

        JsonObject inexistente = iniciarSessao(novaSessao(), "sistema=SIGED&marcador=INEXISTENTE");
        assertFalse(inexistente.get("sucesso").getAsBoolean());
        // Only the end of the message is checked.
        assertTrue(inexistente.toString(), inexistente.get("msgErro").getAsString().endsWith("Marcador INEXISTENTE n&atilde;o encontrado"));
    }

    @Test
    public void uploadIncluiArquivosERemoveTira() throws Exception {
        long sid = novaSessao();
        iniciarSessao(sid, "sistema=SIGED&" + ENVELOPE);
        // Type 2 is reported as Requerimento. The second upload below adds an entry instead of
        // replacing this one.
        JsonArray docs = lista(upload(sid, 2, "requerimento.pdf", pdf(3)), "docs");
        assertEquals(1, docs.size());
        JsonObject doc = docs.get(0).getAsJsonObject();
        assertEquals("requerimento.pdf", doc.get("path").getAsString());
        assertEquals("Requerimento", doc.get("tipo").getAsString());
        assertEquals("Pendente de assinatura", doc.get("situacao").getAsString());
        assertEquals(2, lista(upload(sid, 2, "outro.pdf", pdf(1)), "docs").size());

        // The text file is refused with a message asking for PDF.
        JsonObject naoPdf = upload(sid, 2, "notas.txt", "texto".getBytes(StandardCharsets.UTF_8));
        assertEquals("O documento notas.txt precisa ser no formato PDF.", naoPdf.get("msgErro").getAsString());

        assertEquals(1, lista(get("/remove?sid=" + sid + "&id=1"), "docs").size());
        // Removing id 1 a second time finds nothing to remove.
        assertEquals("Nenhum documento selecionado", get("/remove?sid=" + sid + "&id=1").get("msgErro").getAsString());
        // An unknown sid is rejected before the id is looked at.
        assertEquals("Sess&atilde;o inv&aacute;lida", get("/remove?sid=999999&id=2").get("msgErro").getAsString());

        // A name sent with its Windows folder stays valid JSON.
        long outra = novaSessao();
        iniciarSessao(outra, "sistema=SIGED&" + ENVELOPE);
        // Backslashes in the file name come back intact, so the reply was escaped as valid JSON.
        assertEquals("C:\\Documentos\\oficio.pdf", lista(upload(outra, 2, "C:\\Documentos\\oficio.pdf", pdf(1)), "docs").get(0)
                .getAsJsonObject().get("path").getAsString());
    }

    @Test
    public void openMostraODocumentoNoVisualizador() throws Exception {
        File abertos = new File("target/abertos.txt");
        // Deleting first means a non-zero length shows a write from this run.
        abertos.delete();
        long sid = novaSessao();
        iniciarSessao(sid, "sistema=SIGED&" + ENVELOPE);
        upload(sid, 2, "requerimento.pdf", pdf(2));
        assertTrue(get("/open?sid=" + sid + "&id=1").get("sucesso").getAsBoolean());
        // Polls up to 50 times at 100 ms, about 5 seconds, for the viewer to write.
        for (int espera = 0; abertos.length() == 0 && espera < 50; espera++) {
            Thread.sleep(100);
        }
        // The viewer gets the session's copy of the document.
        assertEquals(2, new PdfReader(FileUtils.readFileToString(abertos, StandardCharsets.UTF_8).trim()).getNumberOfPages());
    }

    @Test
    public void autenticaImprimeNaPorta() throws Exception {
        File porta = new File("LPT1");
        porta.delete();
        // As a browser sends "PROTOCOLO 000001/2026".
        assertTrue(get("/autentica?text=PROTOCOLO%20000001%2F2026").get("sucesso").getAsBoolean());
        // The text is printed after one newline and followed by two newlines and a carriage
        // return.
        assertEquals("\nPROTOCOLO 000001/2026\n\n\r", FileUtils.readFileToString(porta, StandardCharsets.UTF_8));
        porta.delete();
        // A port that fails the write, as /dev/full does, is an error.
        Files.createSymbolicLink(porta.toPath(), Paths.get("/dev/full"));
        try {
            JsonObject falha = get("/autentica?text=PROTOCOLO");
            assertFalse(falha.get("sucesso").getAsBoolean());
            assertEquals("File cant not be written in port 'LPT1'.", falha.get("msgErro").getAsString());
        } finally {
            porta.delete();
        }
    }

    @Test
    public void exitAssRespondeEEncerra() throws Exception {
        CartorioDsk cartorio = new CartorioDsk();
        UrlReq pedido = new UrlReq("/exitAss", null, 0, false);
        String resposta = new String(cartorio.processaPedido(pedido).getContentResponse(pedido), StandardCharsets.UTF_8);
        // The JSON body starts 4 characters after the blank line that ends the headers.
        JsonObject json = JsonParser.parseString(resposta.substring(resposta.indexOf("\r\n\r\n") + 4)).getAsJsonObject();
        assertTrue(json.get("exit").getAsBoolean());
        // After exitAss, sair reports true.
        assertTrue(cartorio.sair());
    }
}
