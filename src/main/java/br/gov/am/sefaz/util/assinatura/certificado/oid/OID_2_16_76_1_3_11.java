/*
 * Typed holder for OID 2.16.76.1.3.11: getSubjectAltName returns the decoded text unchanged, and
 * initialize adds no properties.
 */
package br.gov.am.sefaz.util.assinatura.certificado.oid;

public class OID_2_16_76_1_3_11 extends OIDGeneric {

    public static final String OID = "2.16.76.1.3.11";

    @Override
    public void initialize() {
    }

    /**
     * @return o conteúdo do campo
     */
    public String getSubjectAltName() {
        return super.getData();
    }
}
