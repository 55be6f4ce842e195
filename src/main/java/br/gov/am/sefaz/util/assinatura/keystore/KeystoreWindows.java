/*
 * Keystore taken from the loader returned by KeyStoreLoaderFactory.factoryKeyStoreLoader(). No
 * path or password is stored, and each call to inicializar replaces ks with that loader's
 * KeyStore.
 */
package br.gov.am.sefaz.util.assinatura.keystore;

import br.gov.am.sefaz.util.assinatura.exceptions.InicializandoKeystoreException;
import br.gov.am.sefaz.util.assinatura.keystore.base.KeyStoreLoader;
import br.gov.am.sefaz.util.assinatura.keystore.base.KeyStoreLoaderFactory;
import br.gov.am.sefaz.util.assinatura.keystore.base.Keystore;
import br.gov.am.sefaz.util.assinatura.keystore.base.TipoKeystore;

public class KeystoreWindows extends Keystore {
	
	public KeystoreWindows(TipoKeystore tipo) {
		this.tipoKeystore = tipo;
	}

	@Override
	public void inicializar() throws InicializandoKeystoreException {
		KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoader();
		ks = loader.getKeyStore();
	}
}
