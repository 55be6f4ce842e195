package br.gov.am.sefaz.util.assinatura.exceptions;

/**
 * No driver of the list loaded a keystore.
 */
public class DriverNotAvailableException extends KeyStoreLoaderException {

	static final long serialVersionUID = 0L;

	public DriverNotAvailableException(String message) {
		super(message);
	}
}
