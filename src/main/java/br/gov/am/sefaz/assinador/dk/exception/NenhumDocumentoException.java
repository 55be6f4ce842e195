/*
 * Checked exception whose no-argument form carries a fixed Portuguese message saying that no
 * document was selected; the other constructors pass message and cause to Exception.
 */
package br.gov.am.sefaz.assinador.dk.exception;

public class NenhumDocumentoException extends Exception {

    private static final long serialVersionUID = 1L;

    public NenhumDocumentoException() {
        super("Nenhum documento selecionado");
    }

    public NenhumDocumentoException(String message) {
        super(message);
    }

    public NenhumDocumentoException(Throwable cause) {
        super(cause);
    }

    public NenhumDocumentoException(String message, Throwable cause) {
        super(message, cause);
    }

}
