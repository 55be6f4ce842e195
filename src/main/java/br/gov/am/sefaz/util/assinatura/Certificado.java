/*
 * Holds an X.509 certificate, via the base class, together with the key store, alias, password and
 * chain needed to read its private key. The key-store constructor takes the certificate stored
 * under the alias. getChavePrivada then reads that alias's private-key entry using the stored
 * password. getIdentificador returns a CPF or CNPJ chosen through base-class checks.
 */
package br.gov.am.sefaz.util.assinatura;

import br.gov.am.sefaz.util.assinatura.exceptions.ChavePrivadaIndisponivelException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Certificado extends BasicCertificate {

	private KeyStore ks;
	private PublicKey chavePublica;
	private String senha;
	private String alias;
	private Object cadeia;

	public Certificado(X509Certificate certificate) {
		super(certificate);
	}

	public Certificado(KeyStore ks, PublicKey chavePublica, String senha, String alias, Object cadeia) throws KeyStoreException {
		// KeyStore.getCertificate returns null when the alias has no certificate, so the base
		// class can receive null here.
		super((X509Certificate) ks.getCertificate(alias));

		this.ks = ks;
		this.chavePublica = chavePublica;
		this.senha = senha;
		this.alias = alias;
		this.cadeia = cadeia;
	}

	public KeyStore getKs() {
		return ks;
	}

	public void setKs(KeyStore ks) {
		this.ks = ks;
	}

	public KeyStore.PrivateKeyEntry getChavePrivada() throws ChavePrivadaIndisponivelException {
		// The null password is replaced in the field itself, so getSenha also returns ""
		// afterwards.
		if (senha == null) {
			senha = "";
		}

		KeyStore.PrivateKeyEntry keyEntry = null;
		try {
			keyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(senha.toCharArray()));
		} catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException | UnsupportedOperationException ex) {
			// Each caught failure is logged and rethrown as ChavePrivadaIndisponivelException
			// naming the alias.
			Logger.getLogger(Certificado.class.getName()).log(Level.SEVERE, null, ex);
			throw new ChavePrivadaIndisponivelException("Chave privada indisponivel para - " + alias);
		}
		return keyEntry;
	}

	public PublicKey getChavePublica() {
		// The certificate's own key takes precedence; the stored field is used only when there is
		// no certificate.
		if (this.getX509Certificate() != null) {
			return this.getX509Certificate().getPublicKey();
		}

		return chavePublica;
	}

	public void setChavePublica(PublicKey chavePublica) {
		this.chavePublica = chavePublica;
	}

	public String getSenha() {
		return (senha == null ? "" : senha);
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public String getAlias() {
		return alias;
	}

	public String getShortAlias() {
		// Exemplo: "CN=RAZAO SOCIAL:CNPJ, OU=AC SERASA RFB v2, OU=RFB - SRF, O=ICP-BRASIL, C=BR";
		String shortAlias = ((alias == null ? "" : alias.trim()));
		// For "CN=EMPRESA X:123, OU=AC", the result is "EMPRESA X:123". With no comma after "CN=",
		// the whole trimmed alias is kept.
		int k = shortAlias.indexOf("CN=");
		if (k > -1) {
			String shortNewAlias = shortAlias.substring(k + 3);
			int p = shortNewAlias.indexOf(',');
			if (p > -1) {
				shortAlias = shortNewAlias.substring(0, p);
			}
		}
		
		// An alias longer than 80 characters is cut to 77 characters plus "...", which gives
		// exactly 80.
		if (shortAlias.length() > 80) {
			shortAlias = shortAlias.substring(0, 77) + "...";
		}
		return shortAlias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public Object getCadeia() {
		return cadeia;
	}

	public void setCadeia(Object cadeia) {
		this.cadeia = cadeia;
	}

    public X509Certificate getX509() throws ChavePrivadaIndisponivelException {
		// The certificate is read through the private-key entry, so this fails whenever
		// getChavePrivada fails.
		return (X509Certificate) getChavePrivada().getCertificate();
	}

	public String getIdentificador() {
		String retorno = "";
		
		// The checks run in order and the first match wins; if none matches, the result is an
		// empty string.
		if (this.hasCertificatePF()) {
			retorno = this.getICPBRCertificatePF().getCPF();
		} else if (this.hasCertificateEquipment()) {
			retorno = this.getICPBRCertificateEquipment().getCNPJ();
		} else if (this.hasCertificatePJ()) {
			retorno = this.getICPBRCertificatePJ().getCNPJ();
		}

		return retorno;
	}
}
