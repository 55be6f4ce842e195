/*
 * Captures what CriadorCRC32.main prints by swapping System.out for a UTF-8 buffer, then compares
 * it with three codes followed by five nulls, one per line.
 */
package br.gov.am.sefaz.util.assinatura.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CriadorCRC32Test {

    @Test
    public void mainImprimeOsCodigosDasDatasFixas() throws Exception {
        // The saved stream is put back in finally, so a throwing main cannot leave later tests
        // writing into the buffer.
        PrintStream saida = System.out;
        ByteArrayOutputStream impresso = new ByteArrayOutputStream();
        System.setOut(new PrintStream(impresso, true, "UTF-8"));
        try {
            CriadorCRC32.main(new String[0]);
        } finally {
            System.setOut(saida);
        }
        // CRC32 of code + "." + yyyyMMddHHmmss + the fixed text; no code or no date gives null.
        assertEquals(String.join(System.lineSeparator(), "B19E7932", "16AC201A", "36283891", "null", "null", "null", "null", "null", ""),
                new String(impresso.toByteArray(), StandardCharsets.UTF_8));
    }
}
