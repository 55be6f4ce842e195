package br.gov.am.sefaz.util.assinatura.assinador;

/**
 * The implementations here log a signing failure and raise it unchecked; a failed check gives
 * false.
 */
public interface IAssinador {
    
    /**
     * Assina o conteúdo informado
     */
    public byte[] assinar(byte[] conteudo);
    
    /**
     * Verifica se o documento está assinado corretamente
     */
    public boolean isDocumentoAssinado(byte[] documento);
}
