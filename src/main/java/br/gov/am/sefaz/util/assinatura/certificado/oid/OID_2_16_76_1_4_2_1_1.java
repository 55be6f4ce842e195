package br.gov.am.sefaz.util.assinatura.certificado.oid;

public class OID_2_16_76_1_4_2_1_1 extends OIDGeneric {

    public static final String OID = "2.16.76.1.4.2.1.1";

    @Override
    public void initialize() {
    }

    /**
     *
     * 1;14;Preencher com zeros à esquerda, se necessário.;N
     *
     * @return o conteúdo do campo
     */
    public String getUPN() {
        // No zero padding to 14 digits is done here. data is returned unchanged.
        return super.getData();
    }
}
