package br.gov.am.sefaz.util.assinatura.exceptions;

/**
 * Unchecked exception for a keystore that cannot be loaded. The failures of the drivers tried
 * along the way are gathered with addError and travel as suppressed exceptions.
 */
public class KeyStoreLoaderException extends RuntimeException {

	static final long serialVersionUID = 0L;

	public KeyStoreLoaderException(String message) {
		super(message);
	}

	public KeyStoreLoaderException(String message, Throwable cause) {
		super(message, cause);
	}

	public void addError(Throwable error) {
		addSuppressed(error);
	}
}
