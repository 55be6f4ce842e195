/*
 * Wraps one or more keystores and reads certificates from them. The single keystore ks serves
 * alias lookups (existeAlias, recuperarCertificado, listarAliases, recuperarCertificados), so it
 * must be set before those calls. The list lista serves recuperarCertificadosLista and the
 * filtered searches, where each keystore may carry its own password. setLista also fills ks from
 * the list's first entry when none is set yet. The filtered searches match a CPF or CNPJ string
 * against the certificate's identity data.
 */
package br.gov.am.sefaz.util.assinatura.dispositivos.base;

import br.gov.am.sefaz.util.assinatura.Certificado;
import br.gov.am.sefaz.util.assinatura.keystore.KeystoreSo;
import br.gov.am.sefaz.util.assinatura.keystore.base.KeyStoreLoader;
import br.gov.am.sefaz.util.assinatura.keystore.base.Keystore;

import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

public class Dispositivo {

    private Keystore ks;
    private String nome;
    private Provider provider;
    private String senha;
    private KeyStoreLoader loader;

    /**
     * Null until setLista is called; while it is null, the list-based searches return empty lists.
     */
    private List<Keystore> lista = null;

    public Dispositivo() {
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public Provider getProvider() {
        return provider;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public Keystore getKs() {
        return ks;
    }

    public void setKs(Keystore ks) {
        this.ks = ks;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    /**
     * Returns null instead of failing when the alias is absent; the device password is used to
     * open the entry.
     */
    public Certificado recuperarCertificado(String alias) {
        if (existeAlias(alias)) {
            return ks.recuperarCertificado(alias, senha);
        }
        return null;
    }

    public boolean existeAlias(String alias) {
        return ks.existeAlias(alias);
    }

    /**
     * Holds one entry per alias of ks, in listing order, each read with the device password.
     */
    public List<Certificado> recuperarCertificados() {
        List<String> aliases = listarAliases();
        List<Certificado> certificados = new ArrayList<Certificado>();

        for (String alias : aliases) {
            certificados.add(recuperarCertificado(alias));
        }

        return certificados;
    }

    public List<String> listarAliases() {
        return ks.listarAliases();
    }

    public KeyStoreLoader getLoader() {
        return loader;
    }

    public void setLoader(KeyStoreLoader loader) {
        this.loader = loader;
    }

    @Override
    public String toString() {
        // Assumes a provider has been set, since getProvider() is not checked for null.
        return getNome() + " / " + getProvider().getName();
    }

    /**
     * Searches the keystore list, not ks, and checks each certificate as a person first, then as
     * equipment, then as a company. The first type it has decides which field is compared, and the
     * remaining checks are skipped. Certificates of none of these types never match.
     */
    public List<Certificado> recuperarCertificados(String filtro) {
        List<Certificado> cs = recuperarCertificadosLista();
        List<Certificado> listaFiltrada = new ArrayList<Certificado>();
        for (Certificado c : cs) {
            if (c.hasCertificatePF()) {
                if (filtro.equals(c.getICPBRCertificatePF().getCPF())) {
                    listaFiltrada.add(c);
                }
                continue;
            }
            if (c.hasCertificateEquipment()) {
                if (filtro.equals(c.getICPBRCertificateEquipment().getCNPJ())) {
                    listaFiltrada.add(c);
                }
                continue;
            }

            if (c.hasCertificatePJ()) {
                if (filtro.equals(c.getICPBRCertificatePJ().getCNPJ())) {
                    listaFiltrada.add(c);
                }
                continue;
            }
        }

        return listaFiltrada;
    }

    public List<Keystore> getLista() {
        return lista;
    }

    public void setLista(List<Keystore> lista) {
        this.lista = lista;
        // An existing ks is kept, and an empty list leaves ks as it was.
        if (ks == null) {
            if (!lista.isEmpty()) {
                this.ks = lista.get(0);
            }
        }
    }

    public List<Certificado> recuperarCertificadosLista() {
        List<Certificado> certificados = new ArrayList<Certificado>();
        if (lista != null) {
            for (Keystore keystore : lista) {
                List<String> aliases = keystore.listarAliases();
                String senhaKeystore = senha;
                // Each list element is cast to KeystoreSo, so the list must hold only that type.
                // The keystore's own password, when present, overrides the device password.
                KeystoreSo kso = (KeystoreSo) keystore;
                if (kso.getPassword() != null) {
                    senhaKeystore = new String(kso.getPassword());
                }

                for (String alias : aliases) {
                    certificados.add(keystore.recuperarCertificado(alias, senhaKeystore));
                }
            }

            return certificados;
        }

        return certificados;
    }

    /**
     * Applies the same filter as recuperarCertificados(String), which also reads from the list.
     */
    public List<Certificado> recuperarCertificadosLista(String filtro) {
        List<Certificado> cs = recuperarCertificadosLista();
        List<Certificado> listaFiltrada = new ArrayList<Certificado>();
        for (Certificado c : cs) {
            if (c.hasCertificatePF()) {
                if (filtro.equals(c.getICPBRCertificatePF().getCPF())) {
                    listaFiltrada.add(c);
                }
                continue;
            }
            if (c.hasCertificateEquipment()) {
                if (filtro.equals(c.getICPBRCertificateEquipment().getCNPJ())) {
                    listaFiltrada.add(c);
                }
                continue;
            }
            
            if (c.hasCertificatePJ()) {
                if (filtro.equals(c.getICPBRCertificatePJ().getCNPJ())) {
                    listaFiltrada.add(c);
                }
                continue;
            }
        }

        return listaFiltrada;
    }
}
