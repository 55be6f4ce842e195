/*
 * Typed holder for OID 2.16.76.1.3.8, whose getNome returns the decoded text as is, with no
 * further parsing.
 */
package br.gov.am.sefaz.util.assinatura.certificado.oid;

public class OID_2_16_76_1_3_8 extends OIDGeneric {

    public static final String OID = "2.16.76.1.3.8";

    @Override
    public void initialize() {
    }

    /**
     * @return o nome
     */
    public String getNome() {
        return super.getData();
    }
}
