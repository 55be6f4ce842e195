/*
 * Checked exception that can only be built with a message, passed on to Exception.
 */
package br.gov.am.sefaz.assinador.dk.exception;

public class ParametrosInsuficientesException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParametrosInsuficientesException(String message) {
		super(message);
	}

}
