/*
 * Device backed by a key file: it keeps the file path alongside the password held in Dispositivo,
 * which the constructor sets.
 */
package br.gov.am.sefaz.util.assinatura.dispositivos;

import br.gov.am.sefaz.util.assinatura.dispositivos.base.Dispositivo;

public class Arquivo extends Dispositivo {

    private String caminho;

    public Arquivo(String caminho, String senha) {
        this.caminho = caminho;
        super.setSenha(senha);
    }

    public String getCaminho() {
        return caminho;
    }

    public void setCaminho(String caminho) {
        this.caminho = caminho;
    }

}
