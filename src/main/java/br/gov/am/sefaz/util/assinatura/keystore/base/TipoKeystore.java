/*
 * Lists the supported keystore kinds, each paired with a text name, such as "Windows-My", returned
 * by getNome.
 */
package br.gov.am.sefaz.util.assinatura.keystore.base;

public enum TipoKeystore {
    
    PKCS11("PKCS11"),
    JKS("JKS"),
    PKCS12("PKCS12"),
    WINDOWS_MY("Windows-My");

    private String nome;
    
    private TipoKeystore(String nome){
        this.nome = nome;
    }
    
    public String getNome(){
        return this.nome;
    }
}
