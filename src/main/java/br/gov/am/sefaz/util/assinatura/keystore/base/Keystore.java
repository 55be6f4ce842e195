/*
 * Gives the common read operations over a java.security.KeyStore held in the protected field ks,
 * which subclasses must fill, typically during inicializar. Alias listing, alias lookup, public
 * key, certificate and private-key checks all read that one store. Most KeyStoreException failures
 * are logged and turned into an empty list, null or false, not thrown.
 */
package br.gov.am.sefaz.util.assinatura.keystore.base;

import br.gov.am.sefaz.util.assinatura.Certificado;
import br.gov.am.sefaz.util.assinatura.exceptions.ChavePrivadaIndisponivelException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Keystore implements IKeystore {

    /**
     * Kind of store this instance wraps; set by subclasses and not read here.
     */
    protected TipoKeystore tipoKeystore;

    /**
     * Shared store every method reads; null until a subclass loads it.
     */
    protected KeyStore ks;

    protected String provider;

    /**
     * A null store or a KeyStoreException both yield an empty list, so callers never get null.
     */
    @Override
    public List<String> listarAliases() {
        try {
            if (null != ks) {
                Enumeration<String> aliases = ks.aliases();
                return Collections.list(aliases);
            }
        } catch (KeyStoreException ex) {
            Logger.getLogger(Keystore.class.getName()).log(Level.SEVERE, null, ex);
        }
        return new ArrayList<String>();
    }

    /**
     * Builds the certificate from the store, the alias's public key and the given password; a
     * KeyStoreException makes the result null.
     */
    @Override
    public Certificado recuperarCertificado(String alias, String senha) {
        Certificado cert = null;
        try {
            cert = new Certificado(ks, recuperarChavePublica(alias), senha, alias, null);
        } catch (KeyStoreException ex) {
            Logger.getLogger(Keystore.class.getName()).log(Level.SEVERE, null, ex);
        }
        return cert;
    }

    /**
     * Only KeyStoreException is caught here; it is logged and the result is null.
     */
    @Override
    public PublicKey recuperarChavePublica(String alias) {
        try {
            return ks.getCertificate(alias).getPublicKey();
        } catch (KeyStoreException ex) {
            Logger.getLogger(Keystore.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Scans the full alias list each call, so a null or empty store reports false.
     */
    @Override
    public boolean existeAlias(String alias) {
        return listarAliases().contains(alias);
    }

    @Override
    public boolean isChavePrivadaDisponivel(String alias, String paramSenha) {
        // A null password is treated as an empty one, so entries without a password can still be
        // checked.
        String senha = paramSenha != null ? paramSenha : "";
        try {
            KeyStore.ProtectionParameter param = new KeyStore.PasswordProtection(senha.toCharArray());
            // An alias not in the store gives no entry, and false. Any exception from getEntry,
            // including a wrong password, is logged and reported as false.
            return ks.getEntry(alias, param) != null;
        } catch (Exception ex) {
            Logger.getLogger(Keystore.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    @Override
    public Provider getProvider() {
        // Without a loaded store there is no provider to report, so null is returned.
        return ks == null ? null : ks.getProvider();
    }

    @Override
    public KeyStore.PrivateKeyEntry recuperarChavePrivada(String alias, String senha) throws ChavePrivadaIndisponivelException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
