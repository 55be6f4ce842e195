package br.gov.am.sefaz.util.assinatura.certificado.oid;

/**
 * Nome do nome do responsavel pelo certificado
 *
 */
public class OID_2_16_76_1_3_2 extends OIDGeneric {

    public static final String OID = "2.16.76.1.3.2";

    @Override
    public void initialize() {
    }

    /**
     *
     * 1;128;Caracteres de 1 a 128;AN
     *
     * @return o nome
     */
    public String getNome() {
        // Returns the whole value. The 1-to-128 layout in the doc comment is not checked here.
        return super.getData();
    }
}
