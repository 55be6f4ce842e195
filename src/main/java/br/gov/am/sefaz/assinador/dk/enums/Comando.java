/*
 * Maps request path prefixes to commands, each with a numeric code from 0 to 14. getComando tests
 * the prefixes in a fixed order and returns INDEFINDO for null or for paths that match none of
 * them.
 */
package br.gov.am.sefaz.assinador.dk.enums;

public enum Comando {
    INDEFINDO(0), PING(1), PING2(2), CERTIFICADO(3), OPEN(4), REMOVE(5), UPLOAD(6), ASSINAR_E_ENVIAR(7), CARREGAR_DOCS(8), RECIBO(
            9), EXIT(10), AUTENTICA(11), DOWNLOAD_ENVELOPE_SIZE(12), DOWNLOAD_ENVELOPE_ITEM(13), DOWNLOAD_OPEN(14);

    private int tipo;

    private Comando(int tipo) {
        this.tipo = tipo;
    }

    public int getTipo() {
        return tipo;
    }

    /**
     * Matching is by case-sensitive prefix, so anything after the path does not matter: /open?x=1
     * yields OPEN, while /Open yields INDEFINDO.
     */
    public static Comando getComando(String uri) {
        if (uri == null)
            return Comando.INDEFINDO;

        // /ping2 must be tested before /ping, because /ping2 also starts with /ping and would
        // otherwise become PING.
        if (uri.startsWith("/ping2")) {
            return Comando.PING2;
        } else if (uri.startsWith("/ping")) {
            return Comando.PING;
        } else if (uri.startsWith("/getCertificado")) {
            return Comando.CERTIFICADO;
        } else if (uri.startsWith("/open")) {
            return Comando.OPEN;
        } else if (uri.startsWith("/remove")) {
            return Comando.REMOVE;
        } else if (uri.startsWith("/upload")) {
            return Comando.UPLOAD;
        } else if (uri.startsWith("/assinarEnviar")) {
            return Comando.ASSINAR_E_ENVIAR;
        } else if (uri.startsWith("/carregarDoc")) {
            return Comando.CARREGAR_DOCS;
        } else if (uri.startsWith("/recibo")) {
            return Comando.RECIBO;
        } else if (uri.startsWith("/exitAss")) {
            return Comando.EXIT;
        } else if (uri.startsWith("/downloadEnvelopeSize")) {
            return Comando.DOWNLOAD_ENVELOPE_SIZE;
        } else if (uri.startsWith("/downloadEnvelopeItem")) {
            return Comando.DOWNLOAD_ENVELOPE_ITEM;
        } else if (uri.startsWith("/downloadOpen")) {
            return Comando.DOWNLOAD_OPEN;
        } else if (uri.startsWith("/autentica")) {
            return Comando.AUTENTICA;
        }

        // Reached for any path not listed above, including the empty string and a bare /.
        return Comando.INDEFINDO;
    }

}
