package br.gov.am.sefaz.util.assinatura.keystore.loader;

import br.gov.am.sefaz.util.assinatura.exceptions.KeyStoreLoaderException;
import br.gov.am.sefaz.util.assinatura.keystore.KeystoreSo;
import br.gov.am.sefaz.util.assinatura.keystore.base.KeyStoreLoader;
import br.gov.am.sefaz.util.assinatura.keystore.base.TipoKeystore;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.CallbackHandler;

/**
 * Carrega o repositório de certificados do usuário no Windows (Windows-MY, provider SunMSCAPI).
 * O próprio Windows pede o PIN dos tokens que ele guarda.
 */
public class WindowsKeyStoreLoader implements KeyStoreLoader {

    private static final String MS_PROVIDER = "SunMSCAPI";
    private static final String MS_ERROR_LOAD = "Error on load a KeyStore from SunMSCAPI";

    @Override
    public KeyStore getKeyStore() {
        try {
            KeyStore result = KeyStore.getInstance(TipoKeystore.WINDOWS_MY.getNome(), MS_PROVIDER);
            result.load(null, null);
            return result;
        } catch (Exception e) {
            throw new KeyStoreLoaderException(MS_ERROR_LOAD, e);
        }
    }

    @Override
    public List<KeyStore> getKeyStores() {
        List<KeyStore> lista = new ArrayList<>();
        lista.add(this.getKeyStore());
        return lista;
    }

    @Override
    public List<KeystoreSo> getKeystoresSo() {
        List<KeystoreSo> lista = new ArrayList<>();
        lista.add(new KeystoreSo(this.getKeyStore(), TipoKeystore.WINDOWS_MY));
        return lista;
    }

    @Override
    public void setCallbackHandler(CallbackHandler callbackHandler) {
        // O Windows pede o PIN por conta própria.
    }
}
