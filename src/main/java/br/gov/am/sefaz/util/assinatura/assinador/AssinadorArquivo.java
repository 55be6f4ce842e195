/*
 * Signs raw bytes with SHA256withRSA using the private key of a Certificado, either passed in or
 * built from a key store read from a stream. assinar stores the bytes it signs in originalConteudo
 * and then calls isDocumentoAssinado, which checks the new signature against those stored bytes
 * with the public key, so that check is meaningful only after assinar. verificarAssinatura checks
 * any data and signature pair on its own.
 */
package br.gov.am.sefaz.util.assinatura.assinador;

import br.gov.am.sefaz.util.assinatura.Certificado;
import br.gov.am.sefaz.util.assinatura.exceptions.AssinadorException;
import br.gov.am.sefaz.util.assinatura.util.DocumentoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Assina o documento usando o algoritmo SHA256
 *
 */
public class AssinadorArquivo implements IAssinador {

    private Certificado certificado; 
    /**
     * Holds the bytes of the last assinar call; isDocumentoAssinado verifies against them, and the
     * field stays null until assinar runs.
     */
    private byte[] originalConteudo = null;
    private int qtdeAssinaturas = 0;

    public AssinadorArquivo(Certificado certificado) {
        this.certificado = certificado;
    }
    
    /**
     * One password both unlocks the key store and is handed to Certificado along with the alias;
     * the stream is read and closed here, so callers cannot reuse it.
     */
    public AssinadorArquivo(InputStream entrada, String certificadoTipo, String certificadoAlias, String certificadosenha) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore trustStore = KeyStore.getInstance(certificadoTipo);

        // The stream is closed whether load succeeds or throws.
        try {
            trustStore.load(entrada, certificadosenha.toCharArray());
        } finally {
            entrada.close();
        }

        certificado = new Certificado(trustStore, null, certificadosenha, certificadoAlias, null);
    }

    @Override
    public byte[] assinar(byte[] conteudo) {
        byte[] assinaturaDigital = new byte[0];

        // Stored before signing so that the self-check below verifies exactly these bytes.
        originalConteudo = conteudo;

        try {
            Signature s = Signature.getInstance("SHA256WithRSA");
            s.initSign(this.certificado.getChavePrivada().getPrivateKey());
            s.update(conteudo);
            assinaturaDigital = s.sign();

            // Self-check with the public key. A mismatch is thrown and then handled below like any
            // other failure.
            if ( !isDocumentoAssinado(assinaturaDigital) ) {
                throw new SignatureException("Assinatura n\u00e3o confere");
            }
        } catch ( Exception e ) {
            // Failures, the self-check included, are logged and raised, so no empty or
            // unverified signature reaches the caller.
            Logger.getLogger(AssinadorArquivo.class.getName()).log(Level.SEVERE, null, e);
            throw new IllegalStateException(e);
        }

        return assinaturaDigital;
    }

    @Override
    public boolean isDocumentoAssinado(byte[] documento) {
        boolean retorno = false;

        try {
            Signature s = Signature.getInstance("SHA256WithRSA");
            s.initVerify(this.certificado.getChavePublica());
            // The stored bytes are the signed data and documento is the signature to test; before
            // any assinar call the null field makes this call fail into the catch, leaving the
            // result false.
            s.update(originalConteudo);

            retorno = s.verify(documento);
        } catch ( Exception e ) {
            Logger.getLogger(AssinadorArquivo.class.getName()).log(Level.SEVERE, null, e);
        }

        return retorno;
    }
    
    /**
     * Unlike isDocumentoAssinado, this checks the given data rather than stored bytes, and lets
     * exceptions reach the caller instead of returning false.
     */
    public boolean verificarAssinatura(byte[] dados, byte[] assinatura) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(certificado.getChavePublica());
        sig.update(dados);
        return sig.verify(assinatura);
    }
    
    public void setQtdeAssinaturas(int qtde){
        this.qtdeAssinaturas = qtde;
    }
    
    public int getQtdeAssinaturas(){
        return this.qtdeAssinaturas;
    }
    
    public static boolean accept(ByteArrayOutputStream baos, String extensao) throws AssinadorException{
        // True when DocumentoUtils reports a format for the buffer and extension; its
        // AssinadorException propagates.
        return DocumentoUtils.getFormato(baos, extensao) != null;
    }

    /**
     * @return the certificado
     */
    public Certificado getCertificado() {
        return certificado;
    }
}
