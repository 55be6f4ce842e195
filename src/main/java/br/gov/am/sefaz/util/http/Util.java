/*
 * Reads a whole file into one array sized by File.length(), using a single read call;
 * HttpsConnection uses it for the upload part.
 */
package br.gov.am.sefaz.util.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Util {

    private Util() {
    }

    public static byte[] readFile(File file) throws IOException {
        int qtd = 0;
        byte[] bFile = new byte[(int) file.length()];
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            qtd = fileInputStream.read(bFile);
        }

        // Returns null when read reports zero bytes or -1, as for an empty file.
        return qtd > 0 ? bFile : null;
    }
}
