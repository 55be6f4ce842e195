/*
 * Wraps a KeyStore that was already loaded elsewhere, so inicializar does nothing and the keystore
 * is ready once constructed.
 */
package br.gov.am.sefaz.util.assinatura.keystore;

import br.gov.am.sefaz.util.assinatura.exceptions.InicializandoKeystoreException;
import br.gov.am.sefaz.util.assinatura.keystore.base.Keystore;
import br.gov.am.sefaz.util.assinatura.keystore.base.TipoKeystore;

import java.security.KeyStore;

public class KeystoreSo extends Keystore {
	
	private char[] password;
	
	public KeystoreSo(KeyStore ks, TipoKeystore tipo) {
		this.ks = ks;
		this.tipoKeystore = tipo;
	}
	
	/**
	 * Without a given type, the keystore is labelled PKCS11.
	 */
	public KeystoreSo(KeyStore ks) {
		this.ks = ks;
		this.tipoKeystore = TipoKeystore.PKCS11;
	}		

	@Override
	public void inicializar() throws InicializandoKeystoreException {
		// Não faz nada.
	}

	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	/**
	 * Returns the wrapped KeyStore object itself.
	 */
	public KeyStore getKs() {
		return ks;
	}
	
	
}
