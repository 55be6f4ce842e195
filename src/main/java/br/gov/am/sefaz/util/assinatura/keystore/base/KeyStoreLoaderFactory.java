package br.gov.am.sefaz.util.assinatura.keystore.base;

import br.gov.am.sefaz.assinador.dk.util.Utils;
import br.gov.am.sefaz.util.assinatura.keystore.loader.DriverKeyStoreLoader;
import br.gov.am.sefaz.util.assinatura.keystore.loader.MacKeyChainLoader;
import br.gov.am.sefaz.util.assinatura.keystore.loader.WindowsKeyStoreLoader;

/**
 * Escolhe o {@link KeyStoreLoader} do sistema operacional em uso.
 */
public class KeyStoreLoaderFactory {

    private KeyStoreLoaderFactory() {
    }

    /**
     * Windows-MY no Windows, KeychainStore no macOS e os drivers PKCS#11 nos demais sistemas.
     */
    public static KeyStoreLoader factoryKeyStoreLoader() {
        switch (Utils.getSo()) {
            case WINDOWS:
                return new WindowsKeyStoreLoader();
            case MAC:
                return new MacKeyChainLoader();
            default:
                return factoryKeyStoreLoaderP11();
        }
    }

    public static KeyStoreLoader factoryKeyStoreLoaderP11() {
        return new DriverKeyStoreLoader();
    }
}
