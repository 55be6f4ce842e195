package br.gov.am.sefaz.util.assinatura.certificado.oid;

/**
 * Cadastro Específico do INSS (CEI) com 12 caracteres. Facultado o preenchimento deste
 * campo para os certificados da cadeia de AC SRFB.
 *
 */
public class OID_2_16_76_1_4_3 extends OIDGeneric {

    public static final String OID = "2.16.76.1.4.3";

    @Override
    public void initialize() {
    }

    /**
     *
     * 1;12;Preencher com zeros à esquerda, se necessário.;N
     *
     * @return o conteúdo do campo
     */
    public String getSubjectAltName() {
        // No padding to 12 characters is applied and nothing is validated. The decoded value is
        // returned unchanged.
        return super.getData();
    }
}
