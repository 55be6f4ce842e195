/*
 * Unit tests feed raw HTTP request text to ReadParam.getParamPost and check the UrlReq it builds:
 * path, command, method, session id, parameters, user agent and uploaded files. The cases are a
 * GET query, a form-encoded POST body, headers split across two reads, and a multipart upload with
 * a field and a file.
 */
package br.gov.am.sefaz.assinador.dk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.gov.am.sefaz.assinador.dk.enums.Comando;
import br.gov.am.sefaz.assinador.dk.model.UrlReq;
import br.gov.am.sefaz.util.assinatura.enums.Formato;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ReadParamTest {

    /**
     * The request is encoded as UTF-8 and read from memory in one piece.
     */
    private static UrlReq ler(String pedido) throws Exception {
        return new ReadParam().getParamPost(new ByteArrayInputStream(pedido.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void getGuardaParametrosAindaCodificados() throws Exception {
        // Values stay percent-encoded, '+' is not turned into a space, and an empty value is
        // stored as null.
        UrlReq req = ler("GET /getCertificado?sid=3&envelope=01%2F2026&vazio=&texto=a+b HTTP/1.1\r\nUser-Agent: Navegador 1.0\r\n\r\n");
        assertEquals("/getCertificado", req.getUrl());
        assertEquals(Comando.CERTIFICADO, req.getComando());
        assertFalse(req.isPost());
        assertEquals(Long.valueOf(3), req.getSID());
        assertEquals("01%2F2026", req.getParams().get("envelope"));
        assertEquals("a+b", req.getParams().get("texto"));
        assertNull(req.getParams().get("vazio"));
        assertEquals("Navegador 1.0", req.getNavegador());
    }

    @Test
    public void postDeFormularioLeAPrimeiraLinhaDoCorpo() throws Exception {
        // Content-Length 9 matches the nine characters of "id=4&x=yz". The sid still comes from
        // the query in the request line.
        UrlReq req = ler("POST /remove?sid=9 HTTP/1.1\r\nContent-Length: 9\r\n\r\nid=4&x=yz");
        assertTrue(req.isPost());
        assertEquals(Long.valueOf(4), req.getParamLong("id"));
        assertEquals("yz", req.getParams().get("x"));
        assertEquals(Long.valueOf(9), req.getSID());
    }

    @Test
    public void cabecalhosQueChegamEmMaisDeUmPacote() throws Exception {
        // The length comes in a second packet, once all that the first one brought was read.
        UrlReq req = new ReadParam().getParamPost(new SequenceInputStream(
                new ByteArrayInputStream("POST /remove?sid=9 HTTP/1.1\r\n".getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream("Content-Length: 4\r\n\r\nid=4".getBytes(StandardCharsets.UTF_8))));
        assertEquals(Long.valueOf(4), req.getParamLong("id"));
    }

    @Test
    public void multipartTrazArquivosECampos() throws Exception {
        String corpo = "--XyZ\r\nContent-Disposition: form-data; name=\"id_tipo\"\r\n\r\n12\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"arquivo\"; filename=\"relatório.txt\"\r\n\r\nconteúdo\r\n--XyZ--\r\n";
        // Content-Length counts UTF-8 bytes, not characters, so the accented letters each add two.
        int tamanho = corpo.getBytes(StandardCharsets.UTF_8).length;
        UrlReq req = ler("POST /upload?sid=2 HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: " + tamanho
                + "\r\n\r\n" + corpo);
        assertEquals(Long.valueOf(12), req.getParamLong("id_tipo"));
        assertEquals(1, req.getFiles().size());
        assertEquals("relatório.txt", req.getFiles().get(0).getFilename());
        // The format is taken as TXT for a file named with .txt.
        assertEquals(Formato.TXT, req.getFiles().get(0).getFormato());
        assertEquals("conteúdo", FileUtils.readFileToString(req.getFiles().get(0).getFile(), StandardCharsets.UTF_8));
    }
}
