/*
 * Checks three string helpers: byte sizes written with a Brazilian decimal comma, clean-up of JSON
 * values, and CPF masking inside certificate names.
 */
package br.gov.am.sefaz.assinador.dk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FormatacaoTest {

    @Test
    public void tamanhoEmPadraoBrasileiro() {
        // A larger unit is used only above 1024 of the smaller one, so 1024 stays "1024 B" and
        // 1048576 stays "1024 KB". 1536 gives "1,5 KB", and whole values drop the decimals, so
        // 2048 gives "2 KB".
        assertEquals("500 B", Utils.getPadraoTamanho(500));
        assertEquals("1024 B", Utils.getPadraoTamanho(1024));
        assertEquals("1,5 KB", Utils.getPadraoTamanho(1536));
        assertEquals("2 KB", Utils.getPadraoTamanho(2048));
        assertEquals("1024 KB", Utils.getPadraoTamanho(1048576));
        assertEquals("1,5 MB", Utils.getPadraoTamanho(1572864));
    }

    @Test
    public void valorJsonSemControlesAspasNemBarras() {
        // Runs of whitespace and control characters collapse into one space and the ends are
        // trimmed. Quotes become &quot;, backslashes are dropped, and null stays null.
        assertEquals("a &quot;b", Utils.formatJsonValue("a\n\n\"b\\"));
        assertEquals("x y", Utils.formatJsonValue("  x \t\r\n y "));
        assertNull(Utils.formatJsonValue(null));
    }

    @Test
    public void mascaraSoCpfValido() {
        // Only a CPF with valid check digits is masked, keeping its first three digits.
        // 12345678900 fails the check, and 11111111111, with all digits equal, is also left as is.
        assertEquals("FULANO DE TAL:123********", br.gov.am.sefaz.util.assinatura.util.Utils.mascaraCpf("FULANO DE TAL:12345678909"));
        assertEquals("FULANO:12345678900", br.gov.am.sefaz.util.assinatura.util.Utils.mascaraCpf("FULANO:12345678900"));
        assertEquals("FULANO:11111111111", br.gov.am.sefaz.util.assinatura.util.Utils.mascaraCpf("FULANO:11111111111"));
    }
}
