package br.gov.am.sefaz.util.assinatura.certificado.oid;

/**
 * Dados da pessoa física titular do certificado: data de nascimento, CPF, NIS, RG e órgão
 * expedidor com a UF do RG.
 *
 */
public class OID_2_16_76_1_3_1 extends OIDGeneric {

    public static final String OID = "2.16.76.1.3.1";

    /**
     * 1;8;Data de nascimento (ddMMaaaa);N
     * 9;11;CPF;N
     * 20;11;NIS (PIS, PASEP ou CI);N
     * 31;15;RG;AN
     * 46;6;Órgão expedidor e UF do RG;AN
     */
    @Override
    public void initialize() {
        super.initialize(new Object[]{"dataNascimento", 8, "CPF", 11, "NIS", 11, "RG", 15, "orgaoExpedidorUF", 6});
    }

    /**
     * @return o CPF
     */
    public String getCPF() {
        return properties.get("CPF");
    }
}
