package br.gov.am.sefaz.util.assinatura.certificado.oid;

/**
 *
 * 1;11;Preencher com zeros à esquerda, se necessário.;N
 *
 */
public class OID_2_5_4_5 extends OIDGeneric {

    public static final String OID = " 2.5.4.5";

    @Override
    public void initialize() {
    }

    /**
     * 1;11;Preencher com zeros à esquerda, se necessário.;N
     *
     * @return o conteúdo do campo
     */
    public String getSubjectAltName() {
        // Returns the decoded value unchanged. The 11-digit, zero-padded layout above is not
        // enforced.
        return super.getData();
    }
}
