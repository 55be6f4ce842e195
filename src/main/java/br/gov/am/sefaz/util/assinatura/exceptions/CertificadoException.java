package br.gov.am.sefaz.util.assinatura.exceptions;

/**
 * Checked exception for a certificate field that cannot be read; it carries a message and a cause,
 * or a cause alone.
 */
public class CertificadoException extends Exception {

	static final long serialVersionUID = 0L;

	public CertificadoException(String message, Throwable cause) {
		super(message, cause);
	}

	public CertificadoException(Throwable cause) {
		super(cause);
	}
}
