/*
 * Integration tests cover three flows: creating a process under DTE with its receipt, loading a
 * stored document by its verification code in a new session and signing it again, and downloading
 * a whole envelope as one merged PDF. The requests go through Ambiente helpers, and
 * Ambiente.preparar runs once for the class. Messages in the replies arrive with HTML entities, so
 * the expected strings are written escaped.
 */
package br.gov.am.sefaz.assinador.dk.client;

import static br.gov.am.sefaz.assinador.dk.Ambiente.assinaturasValidas;
import static br.gov.am.sefaz.assinador.dk.Ambiente.base64;
import static br.gov.am.sefaz.assinador.dk.Ambiente.cod;
import static br.gov.am.sefaz.assinador.dk.Ambiente.codigo;
import static br.gov.am.sefaz.assinador.dk.Ambiente.decodificar;
import static br.gov.am.sefaz.assinador.dk.Ambiente.get;
import static br.gov.am.sefaz.assinador.dk.Ambiente.guardado;
import static br.gov.am.sefaz.assinador.dk.Ambiente.informacao;
import static br.gov.am.sefaz.assinador.dk.Ambiente.iniciarSessao;
import static br.gov.am.sefaz.assinador.dk.Ambiente.lista;
import static br.gov.am.sefaz.assinador.dk.Ambiente.novaSessao;
import static br.gov.am.sefaz.assinador.dk.Ambiente.pdf;
import static br.gov.am.sefaz.assinador.dk.Ambiente.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.gov.am.sefaz.assinador.dk.Ambiente;

import com.google.gson.JsonObject;
import com.itextpdf.text.pdf.PdfReader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Process creation and its receipt, documents loaded by verification code, and the download of a
 * whole envelope.
 */
public class DocumentoIT {

    @BeforeClass
    public static void preparar() throws Exception {
        Ambiente.preparar();
    }

    @Test
    public void criaProcessoDepoisDeEnviarTodosOsDocumentosEAbreORecibo() throws Exception {
        long sid = novaSessao();
        // ORIGINAL is the envelope given at the start. The asserts below show it replaced by the
        // new process number.
        JsonObject json = iniciarSessao(sid, "sistema=DTE&envelope=ORIGINAL&interessado=98765432100&classificacao=15&code="
                + cod("CartorioAppletDTE") + "&texto=" + base64("<p>Solicito a abertura do processo.</p>"));
        assertTrue(json.get("criarProcesso").getAsBoolean());
        assertEquals("Solicita&ccedil;&atilde;o Inicial", lista(json, "docs").get(0).getAsJsonObject().get("tipo").getAsString());
        // The receipt fails while nothing has been sent yet.
        assertEquals("Erro na visualiza&ccedil;&atilde;o do arquivo", get("/recibo?sid=" + sid).get("msgErro").getAsString());
        // Signing is refused until a document of the mandatory type has been uploaded.
        assertEquals("Documento &quot;Requerimento&quot; Obrigat&oacute;rio", get("/assinarEnviar?sid=" + sid + "&id=1").get("msgErro").getAsString());

        // Upload under type 2, the Requerimento type named in the refusal above.
        upload(sid, 2, "requerimento.pdf", pdf(1));
        // Signing the first document leaves retornoProcesso as JSON null, so no process exists
        // yet.
        assertTrue(get("/assinarEnviar?sid=" + sid + "&id=1").get("retornoProcesso").isJsonNull());
        // The process is created on the call that signs the second document.
        JsonObject resposta = get("/assinarEnviar?sid=" + sid + "&id=2");
        JsonObject processo = decodificar(resposta, "retornoProcesso");
        assertTrue(processo.get("incluido").getAsBoolean());
        String nrProcesso = processo.get("nrProcesso").getAsString();
        assertEquals("O seu processo foi formalizado com o identificador " + nrProcesso + ".", processo.get("msgSuccess").getAsString());
        // The new process number appears as the envelope both in the reply and in the stored
        // document information.
        assertEquals(nrProcesso, decodificar(resposta, "retornoEnvelope").get("envelope").getAsString());
        assertEquals(nrProcesso, informacao(codigo(resposta, 0)).get("envelope").getAsString());

        // The same receipt request that failed above now succeeds.
        assertTrue(get("/recibo?sid=" + sid).get("sucesso").getAsBoolean());
    }

    @Test
    public void carregaDocumentoPeloCodigoEAssinaOutraVez() throws Exception {
        long primeira = novaSessao();
        iniciarSessao(primeira, "sistema=SIGED&envelope=" + cod("01.01.000006.000001/2026-11"));
        upload(primeira, 1, "parecer.pdf", pdf(1));
        String codigo = codigo(get("/assinarEnviar?sid=" + primeira + "&id=1"), 0);

        long sid = novaSessao();
        // The second session gets the document by its code through the documentos parameter, not
        // through an upload.
        JsonObject json = iniciarSessao(sid, "sistema=SIGED&documentos=" + cod(codigo));
        assertFalse(json.get("novoDocumento").getAsBoolean());
        // Until /carregarDoc is called, the entry shows only a loading state.
        assertEquals("Carregando...", lista(json, "docs").get(0).getAsJsonObject().get("situacao").getAsString());
        JsonObject carregado = get("/carregarDoc?sid=" + sid + "&id=1").getAsJsonArray("docs").get(0).getAsJsonObject();
        assertEquals("parecer.pdf", carregado.get("path").getAsString());
        assertEquals("Pendente de assinatura", carregado.get("situacao").getAsString());

        // Signing again keeps the same verification code and adds a second valid signature to the
        // stored file.
        assertEquals(codigo, codigo(get("/assinarEnviar?sid=" + sid + "&id=1"), 0));
        assertEquals(2, assinaturasValidas(guardado(codigo)));
    }

    @Test
    public void baixaOEnvelopeInteiroNumSoPdf() throws Exception {
        String envelope = "01.01.000007.000001/2026-11";
        long sid = novaSessao();
        iniciarSessao(sid, "sistema=SIGED&envelope=" + cod(envelope));
        upload(sid, 1, "primeiro.pdf", pdf(2));
        // Two and three pages, so the merged download should have 5 pages.
        upload(sid, 1, "segundo.pdf", pdf(3));
        get("/assinarEnviar?sid=" + sid + "&id=1");
        get("/assinarEnviar?sid=" + sid + "&id=2");

        JsonObject andamento = get("/downloadEnvelopeSize?envelope=" + cod(envelope) + "&ambiente=prd&sso=sessao&titulo=Processo");
        // Only the first 24 characters are compared; the total that follows them is not asserted.
        assertEquals("Baixando 0 B do total de", andamento.get("msgSituacao").getAsString().substring(0, 24));
        // The download uses its own sid, taken from this reply, not the session's sid.
        String download = andamento.get("sid").getAsString();
        // The first poll reports unfinished and the second reports finished.
        assertFalse(get("/downloadEnvelopeItem?sid=" + download).get("terminou").getAsBoolean());
        andamento = get("/downloadEnvelopeItem?sid=" + download);
        assertTrue(andamento.get("terminou").getAsBoolean());
        assertEquals("Download de Processo", andamento.get("tituloProcesso").getAsString());
        // msgArquivo is opened as a path to the merged PDF, and 2 + 3 = 5 pages are expected.
        assertEquals(5, new PdfReader(andamento.get("msgArquivo").getAsString()).getNumberOfPages());
        assertTrue(get("/downloadOpen?sid=" + download).get("sucesso").getAsBoolean());

        // An unknown envelope fails at the size step, with its name in the message.
        JsonObject desconhecido = get("/downloadEnvelopeSize?envelope=NENHUM&ambiente=prd&sso=sessao");
        assertFalse(desconhecido.get("sucesso").getAsBoolean());
        assertEquals("Envelope NENHUM não encontrado", desconhecido.get("msgErro").getAsString());
    }
}
