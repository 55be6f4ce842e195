package br.gov.am.sefaz.util.assinatura.exceptions;

/**
 * The token refused the login: no PIN was given, or the PIN is wrong.
 */
public class InvalidPinException extends KeyStoreLoaderException {

	static final long serialVersionUID = 0L;

	public InvalidPinException(String message, Throwable cause) {
		super(message, cause);
	}
}
