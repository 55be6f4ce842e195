/*
 * Checked exception with no state of its own; its four constructors pass an optional message and
 * cause straight to Exception.
 */
package br.gov.am.sefaz.assinador.dk.exception;

public class ArquivoNaoIncluidoException extends Exception {

	private static final long serialVersionUID = 1L;

	public ArquivoNaoIncluidoException() {
	}

	public ArquivoNaoIncluidoException(String message) {
		super(message);
	}

	public ArquivoNaoIncluidoException(Throwable cause) {
		super(cause);
	}

	public ArquivoNaoIncluidoException(String message, Throwable cause) {
		super(message, cause);
	}

}
