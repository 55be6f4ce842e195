/*
 * Lists the deployment environments, each carrying a lowercase code string returned by getSigla.
 */
package br.gov.am.sefaz.assinador.dk.enums;

public enum Ambiente {
    LOCAL("local"), DSV("dsv"), HOM("hom"), PRD("prd"), PRODAM("prodam"), PRODAM_HOM("prodam_hom");

    private String sigla;

    private Ambiente(String sigla) {
        this.sigla = sigla;
    }

    public String getSigla() {
        return sigla;
    }

}
