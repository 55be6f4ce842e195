/*
 * Checks RetornoJson.toJson: sucesso and msgErro come first, then the params in the order they
 * were added, and setException turns sucesso false.
 */
package br.gov.am.sefaz.assinador.dk.model;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

public class RetornoJsonTest {

    @Test
    public void jsonNaOrdemComOsTiposQueSabeEscrever() {
        RetornoJson json = new RetornoJson(true);
        // Quotes become &quot; and line breaks become single spaces. An Integer is written as
        // null, unlike the Long and the boolean.
        json.addParam("texto", "linha\n\"um\"");
        json.addParam("numero", 7L);
        json.addParam("flag", false);
        json.addParam("inteiro", 3);
        json.setMsgErro("falhou\r\nde novo");
        assertEquals("{\"sucesso\":true,\"msgErro\":\"falhou de novo\",\"texto\":\"linha &quot;um&quot;\",\"numero\":7,\"flag\":false,\"inteiro\":null}",
                json.toJson());
    }

    @Test
    public void excecaoGuardaSoOFimDaPrimeiraLinha() {
        RetornoJson json = new RetornoJson(true);
        // Only "disco cheio", the tail after the colons of the first line, is kept as msgErro. An
        // exception with no message gives an empty msgErro.
        json.setException(new IOException("java.io.IOException: falha: disco cheio\n\tat linha"));
        assertEquals("{\"sucesso\":false,\"msgErro\":\"disco cheio\"}", json.toJson());
        json.setException(new IOException());
        assertEquals("{\"sucesso\":false,\"msgErro\":\"\"}", json.toJson());
    }
}
