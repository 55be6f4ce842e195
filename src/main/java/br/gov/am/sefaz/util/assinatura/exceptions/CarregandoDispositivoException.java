/*
 * Checked exception whose constructors take no detail, a message, a cause or both, and pass them
 * straight to Exception.
 */
package br.gov.am.sefaz.util.assinatura.exceptions;

public class CarregandoDispositivoException extends Exception {

	static final long serialVersionUID = 0L;

	public CarregandoDispositivoException() {
	}

	public CarregandoDispositivoException(String message) {
		super(message);
	}

	public CarregandoDispositivoException(String message, Throwable cause) {
		super(message, cause);
	}

	public CarregandoDispositivoException(Throwable cause) {
		super(cause);
	}
}
