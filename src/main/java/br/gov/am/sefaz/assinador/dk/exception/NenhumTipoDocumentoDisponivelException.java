/*
 * Checked exception that can only be built with a message, which Exception stores as given.
 */
package br.gov.am.sefaz.assinador.dk.exception;

public class NenhumTipoDocumentoDisponivelException extends Exception {

	private static final long serialVersionUID = 1L;

	public NenhumTipoDocumentoDisponivelException(String message) {
		super(message);
	}

}
