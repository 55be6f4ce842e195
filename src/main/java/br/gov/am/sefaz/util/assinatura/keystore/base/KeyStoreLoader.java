/*
 * Declares how a keystore installation is loaded and exposed, as one KeyStore, a list of them, or
 * KeystoreSo entries, with a CallbackHandler for prompts.
 */
package br.gov.am.sefaz.util.assinatura.keystore.base;

import br.gov.am.sefaz.util.assinatura.keystore.KeystoreSo;

import java.security.KeyStore;
import java.util.List;

import javax.security.auth.callback.CallbackHandler;

/**
 * Interface para fazer o carregamento de uma instalação.
 */
public interface KeyStoreLoader {

    public KeyStore getKeyStore();

    public List<KeyStore> getKeyStores();

    public List<KeystoreSo> getKeystoresSo();

    void setCallbackHandler(CallbackHandler callbackHandler);
}
