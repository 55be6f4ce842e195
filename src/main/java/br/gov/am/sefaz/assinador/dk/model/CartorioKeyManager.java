/*
 * Key manager for client-side TLS that offers one preset alias and reads that alias's certificate
 * chain and private key from a wrapped X509KeyManager. Callers set the wrapped manager with
 * setDefaultX509KeyManager. They set the alias with setKeyStoreClientAlias, or with setClientAlias
 * after setKeyStore so the alias is checked against the key store. Server-side selection and
 * getClientAliases throw UnsupportedOperationException.
 */
package br.gov.am.sefaz.assinador.dk.model;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

public class CartorioKeyManager extends X509ExtendedKeyManager {

	private KeyStore ks = null;
	private X509KeyManager km = null;
	private String clientAlias = null;

	public void setDefaultX509KeyManager(X509KeyManager defaultX509KeyManager) {
		this.km = defaultX509KeyManager;
	}

	public X509KeyManager getDefaultX509KeyManager() {
		return this.km;
	}

	/**
	 * Stores the alias without checking it against any key store.
	 */
	public void setKeyStoreClientAlias(String alias) {
		this.clientAlias = alias;
	}

	public void setKeyStore(KeyStore keyStore) {
		this.ks = keyStore;
	}

	public KeyStore getKeyStore() {
		return this.ks;
	}

	/**
	 * setKeyStore must be called first, since ks is read here. An alias missing from the store
	 * raises IllegalArgumentException and leaves the current alias unchanged.
	 */
	public void setClientAlias(String alias) throws KeyStoreException {
		if (!this.ks.containsAlias(alias)) {
			throw new IllegalArgumentException(new StringBuilder("Client alias ").append(alias)
					.append(" not found in keystore.").toString());
		}

		this.clientAlias = alias;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] principals) {
		throw new UnsupportedOperationException("Não suportado.");
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] principals, Socket socket) {
		// Key types, issuers and socket are ignored. With no alias set, or an empty one, an empty
		// string is returned rather than null.
		if ((this.clientAlias != null) && (!this.clientAlias.isEmpty())) {
			return this.clientAlias;
		}
		return "";
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] principals) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] principals, Socket socket) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		// Delegates to km, so setDefaultX509KeyManager must be called before the handshake reaches
		// here.
		return this.km.getCertificateChain(alias);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return this.km.getPrivateKey(alias);
	}

}
