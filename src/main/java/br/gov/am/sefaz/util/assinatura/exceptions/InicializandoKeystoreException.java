/*
 * Checked exception thrown by KeystoreArquivo.inicializar and passed on by the file and token
 * overloads of DispositivoSoFactory.carregar.
 */
package br.gov.am.sefaz.util.assinatura.exceptions;

public class InicializandoKeystoreException extends Exception {

	static final long serialVersionUID = 0L;

	public InicializandoKeystoreException() {
	}

	public InicializandoKeystoreException(String message) {
		super(message);
	}

	public InicializandoKeystoreException(String message, Throwable cause) {
			super(message, cause);
	}
	
	public InicializandoKeystoreException(Throwable cause) {
			super(cause);
	}

}
