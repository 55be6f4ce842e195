/*
 * Checked exception for signing failures, built from a message, a cause or both.
 */
package br.gov.am.sefaz.util.assinatura.exceptions;

public class AssinadorException extends Exception {

	private static final long serialVersionUID = 1L;

	public AssinadorException(String message) {
		super(message);
	}

	public AssinadorException(Throwable cause) {
		super(cause);
	}

	public AssinadorException(String message, Throwable cause) {
		super(message, cause);
	}
}
