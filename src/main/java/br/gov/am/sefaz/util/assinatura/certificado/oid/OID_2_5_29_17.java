package br.gov.am.sefaz.util.assinatura.certificado.oid;

/**
 * Outros nomes.
 *
 */
public class OID_2_5_29_17 extends OIDGeneric {

    public static final String OID = "2.5.29.17";

    /**
     * Nothing is split, so the value stays whole and properties stays empty.
     */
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
