/*
 * Checked exception whose constructors take no detail, a message, a cause or both, and hand each
 * one unchanged to Exception.
 */
package br.gov.am.sefaz.util.assinatura.exceptions;

public class ChavePrivadaIndisponivelException extends Exception {

	static final long serialVersionUID = 0L;

	public ChavePrivadaIndisponivelException() {
	}

	public ChavePrivadaIndisponivelException(String message) {
		super(message);
	}

	public ChavePrivadaIndisponivelException(String message, Throwable cause) {
			super(message, cause);
	}
	
	public ChavePrivadaIndisponivelException(Throwable cause) {
			super(cause);
	}

}
