/*
 * Wraps an object in a java.security.SignedObject signed with SHA256withRSA and the Certificado's
 * private key, so the object travels together with its signature.
 */
package br.gov.am.sefaz.util.assinatura.assinador;

import br.gov.am.sefaz.util.assinatura.Certificado;
import br.gov.am.sefaz.util.assinatura.exceptions.ChavePrivadaIndisponivelException;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignedObject;

public class AssinadorObjeto {
    private Certificado certificado; 
    
     public AssinadorObjeto(Certificado certificado) {
        this.certificado = certificado;
    }
     
     public SignedObject assinaObjeto(Object objeto) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, IOException, ChavePrivadaIndisponivelException{
        Signature s = Signature.getInstance("SHA256WithRSA");
        Class<?> o = objeto.getClass();       
        
        // The cast throws ClassCastException when the object is not Serializable; SignedObject
        // serializes the object and signs those bytes at construction.
        return new SignedObject(
            (Serializable) objeto, certificado.getChavePrivada().getPrivateKey(), s);        
    } 
     
     

}
