package br.gov.am.sefaz.assinador.dk.client;

import static br.gov.am.sefaz.assinador.dk.Ambiente.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;

public class AssinaturaPdfIT {

    @BeforeClass
    public static void preparar() throws Exception {
        br.gov.am.sefaz.assinador.dk.Ambiente.preparar();
    }

    @Test
    public void assinaEnviaPdfDeDuasPaginas() throws Exception {
        long sid = novaSessao();
        JsonObject cert = get("/getCertificado?sid=" + sid + "&usuario=" + CPF + "&sistema=SIGED&ambiente=prd&envelope="
                + cod("01.01.000001.000001/2026-11"));
        System.out.println(cert);
        assertTrue(cert.get("sucesso").getAsBoolean());
        JsonObject up = upload(sid, 1, "contrato.pdf", pdf(2));
        System.out.println(up);
        JsonObject ret = get("/assinarEnviar?sid=" + sid + "&id=1");
        System.out.println(ret);
        JsonObject envelope = decodificar(ret, "retornoEnvelope");
        System.out.println(envelope);
        String codigo = envelope.getAsJsonArray("documentos").get(0).getAsJsonObject().getAsJsonObject("resultado").get("codVerificador").getAsString();
        byte[] guardado = guardado(codigo);
        assertEquals(1, assinaturasValidas(guardado));
        System.out.println(texto(guardado, 1));
        System.out.println(texto(guardado, 2));
    }
}
