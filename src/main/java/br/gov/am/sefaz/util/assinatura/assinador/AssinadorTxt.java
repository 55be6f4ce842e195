/*
 * Signs bytes with SHA256withRSA and the Certificado's private key, checking each new signature
 * against a reference text fixed when the instance is built. isDocumentoAssinado verifies a
 * signature over that stored text with the public key. assinar calls it after signing, so only
 * content equal to the reference can be signed successfully.
 */
package br.gov.am.sefaz.util.assinatura.assinador;

import br.gov.am.sefaz.util.assinatura.Certificado;

import java.security.Signature;
import java.security.SignatureException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssinadorTxt implements IAssinador {

    private Certificado certificado; 
    private byte[] originalTxt = null;
    
    
    public AssinadorTxt(Certificado certificado,byte[] originalTxt) {
        this.certificado = certificado;
        this.originalTxt = originalTxt;
    }

    public AssinadorTxt(Certificado certificado, String originalTxt) {
        this.certificado = certificado;
        // String.getBytes uses the platform default charset, the same one assinar(String) uses, so
        // the two byte forms match on one JVM.
        this.originalTxt = originalTxt.getBytes();
    }

    public byte[] assinar(String conteudo) {

        return assinar(conteudo.getBytes());

    }

    @Override
    public byte[] assinar(byte[] conteudo) {

        byte[] retorno = new byte[0];

        try {
            Signature s = Signature.getInstance("SHA256WithRSA");
            s.initSign(this.certificado.getChavePrivada().getPrivateKey());
            s.update(conteudo);
            retorno = s.sign();

            // Passes only when conteudo equals originalTxt. Otherwise the failure is logged and
            // raised, like any other.
            if ( !isDocumentoAssinado(retorno) ) {
                throw new SignatureException("Assinatura n\u00e3o confere");
            }
        } catch (Exception e) {
            Logger.getLogger(AssinadorTxt.class.getName()).log(Level.SEVERE, null, e);
            throw new IllegalStateException(e);
        }

        return retorno;
    }

    @Override
    public boolean isDocumentoAssinado(byte[] documento) {
        boolean retorno = false;

        try {
            Signature s = Signature.getInstance("SHA256WithRSA");
            s.initVerify(this.certificado.getChavePublica());
            // The stored reference, never the argument, is the signed data; documento is the
            // signature.
            s.update(this.originalTxt);

            retorno = s.verify(documento);
        } catch (Exception e) {
            Logger.getLogger(AssinadorTxt.class.getName()).log(Level.SEVERE, null, e);
        }

        return retorno;
    }
}
