/*
 * Asks the user for a PIN through a Swing dialog whenever a password is requested. Each
 * PasswordCallback in the array gets its own modal dialog, titled with the callback's prompt.
 * Callbacks of other types are skipped without raising UnsupportedCallbackException.
 */
package br.gov.am.sefaz.util.assinatura.keystore.handler;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class P12CallbackHandler implements CallbackHandler {

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof PasswordCallback) {
                PasswordCallback callback = (PasswordCallback) callbacks[i];

                final JPasswordField jpf = new JPasswordField();
                // Masks typed characters so the PIN is not shown on screen.
                jpf.setEchoChar('*');

                final Object[] mensagem = new Object[]{"Digite o Pin para " + callback.getPrompt() + ": \n", jpf};
                final Object[] opcoes = new Object[]{"Confirmar", "Cancelar"};

                int opcao = JOptionPane.showOptionDialog(
                        null, mensagem, "Certificado Digital", JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE, null, opcoes, mensagem);
                // Index 0 is the first option, "Confirmar"; Cancelar (1) or closing the dialog
                // (-1) leaves the callback's password unset.
                switch (opcao) {
                    case 0:
                        callback.setPassword(jpf.getPassword());
                        break;
                }
            }
        }
    }
}
