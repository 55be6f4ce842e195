package br.gov.am.sefaz.util.assinatura.certificado.oid;

/**
 * Identificador para Microsoft Universal Principal Name (UPN)
 *
 */
public class OID_1_3_6_1_4_1_311_25_1 extends OIDGeneric {

    public static final String OID = "1.3.6.1.4.1.311.25.1";

    /**
     * There is no splitting here. The value stays whole and properties stays empty.
     */
    @Override
    public void initialize() {
    }

    /**
     * @return o conteúdo do campo
     */
    public String getUPN() {
        return super.getData();
    }
}
