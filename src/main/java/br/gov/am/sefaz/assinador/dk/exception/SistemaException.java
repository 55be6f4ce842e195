/*
 * Base checked exception, extended by PropriedadeNaoEncontradaException; its constructors take a
 * message, a cause or both, and it has no no-argument form.
 */
package br.gov.am.sefaz.assinador.dk.exception;

public class SistemaException extends Exception {

	private static final long serialVersionUID = 1L;

	public SistemaException(String message) {
		super(message);
	}

	public SistemaException(Throwable cause) {
		super(cause);
	}

	public SistemaException(String message, Throwable cause) {
		super(message, cause);
	}
}
