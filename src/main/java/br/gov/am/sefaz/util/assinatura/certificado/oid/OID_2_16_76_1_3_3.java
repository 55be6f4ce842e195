package br.gov.am.sefaz.util.assinatura.certificado.oid;

/**
 * Número de inscrição do Cadastro Nacional da Pessoa Jurídica – CNPJ
 *
 */
public class OID_2_16_76_1_3_3 extends OIDGeneric {

    public static final String OID = "2.16.76.1.3.3";

    @Override
    public void initialize() {
    }

    /**
     *
     * 1;14;Número de inscrição do CNPJ;N
     *
     * @return o CNPJ
     */
    public String getCNPJ() {
        // The 14-digit layout is not checked. The decoded value is returned exactly as read.
        return super.getData();
    }
}
