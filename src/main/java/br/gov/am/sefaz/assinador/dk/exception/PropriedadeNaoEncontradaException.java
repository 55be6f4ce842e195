/*
 * SistemaException whose message is built from a property name and says, in Portuguese, that the
 * property is missing from the configuration file.
 */
package br.gov.am.sefaz.assinador.dk.exception;

public class PropriedadeNaoEncontradaException extends SistemaException {

	private static final long serialVersionUID = 1L;

	public PropriedadeNaoEncontradaException(String nmPropriedade) {
		super("Propriedade " + nmPropriedade + " nao est\u00e1 dispon\u00edvel no arquivo de configura\u00e7\u00f5es");
	}

}
