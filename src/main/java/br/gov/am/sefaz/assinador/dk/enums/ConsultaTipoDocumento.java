/*
 * Lists the ways document types can be queried, each with an id from 1 to 5.
 */
package br.gov.am.sefaz.assinador.dk.enums;

public enum ConsultaTipoDocumento {

    POR_GRUPO(1), POR_CLASSIFICACAO(2), POR_SISTEMA(3), GERAL(4), POR_IDS(5);

    Integer id;

    private ConsultaTipoDocumento(Integer id) {
        this.id = id;
    }

}
