/*
 * Keystore over a PKCS11 driver. The constructor only records the driver path, slot and callback,
 * and inicializar opens the slot through a DriverKeyStoreLoader.
 */
package br.gov.am.sefaz.util.assinatura.keystore;

import br.gov.am.sefaz.util.assinatura.exceptions.InicializandoKeystoreException;
import br.gov.am.sefaz.util.assinatura.keystore.base.Keystore;
import br.gov.am.sefaz.util.assinatura.keystore.base.TipoKeystore;
import br.gov.am.sefaz.util.assinatura.keystore.loader.DriverKeyStoreLoader;

import javax.security.auth.callback.CallbackHandler;

public class KeystoreToken extends Keystore {
	
	private CallbackHandler callback;
	private String caminhoDriver;
	private Long slot;

	/**
	 * A null slot opens the driver's first slot with a token.
	 */
	public KeystoreToken(TipoKeystore tipo, String caminhoDriver, Long slot, CallbackHandler callback, String provider) {
		this.tipoKeystore = tipo;
		this.callback = callback;
		this.caminhoDriver = caminhoDriver;
		this.slot = slot;
		this.provider = provider;
	}
	
	@Override
	public void inicializar() throws InicializandoKeystoreException {
		
		// A new loader is made on each call with the current callback, so a handler set through
		// setCallback takes effect from the next inicializar. The loaded KeyStore replaces ks.
		DriverKeyStoreLoader loader = new DriverKeyStoreLoader();
		loader.setCallbackHandler(this.callback);
		
		this.ks = loader.getKeyStoreFromDriver(caminhoDriver, slot);
	}

	public CallbackHandler getCallback() {
		return callback;
	}

	public void setCallback(CallbackHandler callback) {
		this.callback = callback;
	}

}
