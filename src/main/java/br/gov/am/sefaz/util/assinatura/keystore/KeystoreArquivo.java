/*
 * Keystore read from a file. The constructor only stores the path, password, type and provider,
 * and inicializar opens the file and loads it into the inherited ks.
 */
package br.gov.am.sefaz.util.assinatura.keystore;

import br.gov.am.sefaz.util.assinatura.exceptions.InicializandoKeystoreException;
import br.gov.am.sefaz.util.assinatura.keystore.base.Keystore;
import br.gov.am.sefaz.util.assinatura.keystore.base.TipoKeystore;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeystoreArquivo extends Keystore {
	
	/**
	 * Kept until inicializar runs, and reused if it is called again to reload from the same path.
	 */
	private String caminho;
	private String senha;
	
	
	public KeystoreArquivo(String caminho, String senha, TipoKeystore tipo, String provider) {
		this.tipoKeystore = tipo;
		this.provider = provider;
		this.caminho = caminho;
        this.senha = senha;
	}
	
	/**
	 * Every failure, a wrong password or an unreadable file included, is logged and raises
	 * InicializandoKeystoreException, so ks is loaded when this returns.
	 */
	@Override
	public void inicializar() throws InicializandoKeystoreException {
		try (FileInputStream fis = new FileInputStream(this.caminho)) {
            // The keystore type is the name from tipoKeystore.getNome(), and the named provider
            // must be registered or NoSuchProviderException is thrown. A null senha throws
            // NullPointerException, which is not caught here.
            ks = KeyStore.getInstance(tipoKeystore.getNome(), provider);
            ks.load(fis, this.senha.toCharArray());
        } catch (KeyStoreException | NoSuchProviderException ex) {
        	Logger.getLogger(KeystoreArquivo.class.getName()).log(Level.SEVERE, null, ex);
        	// These two are rethrown without a cause, so only the log keeps the original error.
        	throw new InicializandoKeystoreException();
        } catch (IOException | NoSuchAlgorithmException | CertificateException ex) {
        	Logger.getLogger(KeystoreArquivo.class.getName()).log(Level.SEVERE, null, ex);
        	throw new InicializandoKeystoreException(ex);
		}
	}
}
