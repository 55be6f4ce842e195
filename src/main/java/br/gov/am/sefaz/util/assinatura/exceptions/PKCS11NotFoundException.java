package br.gov.am.sefaz.util.assinatura.exceptions;

/**
 * The PKCS#11 module could not be loaded as a provider.
 */
public class PKCS11NotFoundException extends KeyStoreLoaderException {

	static final long serialVersionUID = 0L;

	public PKCS11NotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
