package br.gov.am.sefaz.util.assinatura.keystore.base;

import br.gov.am.sefaz.util.assinatura.Certificado;
import br.gov.am.sefaz.util.assinatura.exceptions.ChavePrivadaIndisponivelException;
import br.gov.am.sefaz.util.assinatura.exceptions.InicializandoKeystoreException;

import java.security.KeyStore;
import java.security.Provider;
import java.security.PublicKey;
import java.util.List;

/**
 * Contract for a signing-key store. Per the inicializar doc, loading or connecting happens there,
 * so the lookups below are meant to run after it.
 */
public interface IKeystore {
    
    /**
     * Deve ser usado para a inicialização do repositório de keystores como carregamento, conexão, etc.
     * 
     * @throws InicializandoKeystoreException Em caso de erros na inicialização desse tipo de keystore.
     */
    public void inicializar() throws InicializandoKeystoreException;
    
    /**
     * 
     * @return Lista com o alias basicos reconhecidos
     */
    public List<String> listarAliases();
    
    /**
     * 
     * @param alias
     * @return boolean
     */
    public boolean existeAlias(String alias);
    
    /**
     * 
     * @param alias
     * @param senha
     * @return PrivateKeyEntry
     * @throws ChavePrivadaIndisponivelException
     */
    public KeyStore.PrivateKeyEntry recuperarChavePrivada(String alias, String senha) throws ChavePrivadaIndisponivelException;
    
    /**
     * 
     * @param alias
     * @return PublicKey
     */
    public PublicKey recuperarChavePublica(String alias);
    
    /**
     * 
     * @param alias
     * @param senha
     * @return Certificado
     */
    public Certificado recuperarCertificado(String alias, String senha);
    
    /**
     * 
     * @param alias
     * @param senha
     * @return true/false
     */
    public boolean isChavePrivadaDisponivel(String alias, String senha);
    
    /**
     * Provider of the underlying store, so signature objects can be bound to the same device. The
     * base class returns null before a store is loaded.
     */
    public Provider getProvider();
    
}
