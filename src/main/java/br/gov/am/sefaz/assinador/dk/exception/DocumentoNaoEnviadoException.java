/*
 * Checked exception that can only be built with a message, which Exception stores.
 */
package br.gov.am.sefaz.assinador.dk.exception;

public class DocumentoNaoEnviadoException extends Exception {

	private static final long serialVersionUID = 1L;

	public DocumentoNaoEnviadoException(String message) {
		super(message);
	}

}
