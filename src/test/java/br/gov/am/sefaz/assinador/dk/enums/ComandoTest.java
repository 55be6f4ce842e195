/*
 * Checks that Comando.getComando picks the command from the leading slash and name of a path, with
 * /ping2 giving PING2 rather than its prefix PING. A bare slash, a path without the slash, and
 * null all give INDEFINDO.
 */
package br.gov.am.sefaz.assinador.dk.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ComandoTest {

    @Test
    public void comandoPeloInicioDoCaminho() {
        assertEquals(Comando.PING2, Comando.getComando("/ping2"));
        assertEquals(Comando.PING, Comando.getComando("/ping"));
        assertEquals(Comando.CERTIFICADO, Comando.getComando("/getCertificado"));
        assertEquals(Comando.ASSINAR_E_ENVIAR, Comando.getComando("/assinarEnviar"));
        assertEquals(Comando.DOWNLOAD_ENVELOPE_SIZE, Comando.getComando("/downloadEnvelopeSize"));
        assertEquals(Comando.DOWNLOAD_ENVELOPE_ITEM, Comando.getComando("/downloadEnvelopeItem"));
        assertEquals(Comando.EXIT, Comando.getComando("/exitAss"));
        assertEquals(Comando.INDEFINDO, Comando.getComando("/"));
        assertEquals(Comando.INDEFINDO, Comando.getComando("ping"));
        assertEquals(Comando.INDEFINDO, Comando.getComando(null));
    }
}
