package br.gov.am.sefaz.assinador.dk.enums;

public enum TipoLog {

    ASSINADOR("ASS"),
    ASSINADOR_CODE("AC"),
    ASSINADOR_DTE("DTE"),
    ASSINADOR_TXT("TXT"),
    ASSINADOR_MARCADOR("MARC");

    /**
     * <b>Descricao:</b></br>Valor associado ao tipo de log
     */
    private String valor;

    /**
     * <b>Descricao:</b></br>Construtor simples
     */
    private TipoLog(String valor) {
        this.valor = valor;
    }

    /**
     * <b>Descricao:</b></br>Retorna o valor associado ao tipo de log
     */
    public String getValor() {
        return valor;
    }

    /**
     * <b>Descricao:</b></br>Retorna o Enum com base no valor; null se nenhum corresponder
     */
    public static TipoLog valueOfString(String valor) {
        for (TipoLog t : TipoLog.values()) {
            if (t.getValor().equals(valor)) {
                return t;
            }
        }
        return null;
    }

}
