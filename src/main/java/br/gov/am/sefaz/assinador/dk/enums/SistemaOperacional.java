/*
 * Lists operating systems, each with a numeric code from 1 to 4 exposed by getSigla.
 */
package br.gov.am.sefaz.assinador.dk.enums;

public enum SistemaOperacional {

    WINDOWS(1), LINUX(2), MAC(3), UNIX(4);

    private int sigla;

    private SistemaOperacional(int sigla) {
        this.sigla = sigla;
    }

    public int getSigla() {
        return sigla;
    }

}
