/*
 * Device for a PKCS#11 token, holding the native library path and slot number alongside the
 * inherited name and password.
 */
package br.gov.am.sefaz.util.assinatura.dispositivos;

import br.gov.am.sefaz.util.assinatura.dispositivos.base.Dispositivo;

public class Token extends Dispositivo {

    private String biblioteca;
    private Long slot;

    public Token(String biblioteca, Long slot, String senha) {
        this.biblioteca = biblioteca;
        this.slot = slot;
        super.setSenha(senha);
    }

    public String getBiblioteca() {
        return biblioteca;
    }

    public void setBiblioteca(String biblioteca) {
        this.biblioteca = biblioteca;
    }

    public Long getSlot() {
        return slot;
    }

    public void setSlot(Long slot) {
        this.slot = slot;
    }

    /**
     * Builds PKCS#11 provider configuration text from name, library and slot. For example, name
     * tok, library lib.so and slot 2 give the three lines "name=tok", "library=lib.so" and
     * "slot=2", and a null slot prints as "slot=null".
     */
    public String getArquivoConfiguracao() {
        return "name=" + getNome() + "\n"
                + "library=" + getBiblioteca() + "\n"
                + "slot=" + getSlot();
    }
}
