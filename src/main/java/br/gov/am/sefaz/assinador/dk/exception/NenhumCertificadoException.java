/*
 * Checked exception adding nothing to Exception; its constructors accept a message, a cause, both
 * or neither and pass them to the superclass.
 */
package br.gov.am.sefaz.assinador.dk.exception;

public class NenhumCertificadoException extends Exception {

	private static final long serialVersionUID = 1L;

	public NenhumCertificadoException() {
	}

	public NenhumCertificadoException(String message) {
		super(message);
	}

	public NenhumCertificadoException(Throwable cause) {
		super(cause);
	}

	public NenhumCertificadoException(String message, Throwable cause) {
		super(message, cause);
	}

}
