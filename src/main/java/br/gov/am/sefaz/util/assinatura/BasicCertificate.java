package br.gov.am.sefaz.util.assinatura;

import br.gov.am.sefaz.util.assinatura.certificado.oid.OIDGeneric;
import br.gov.am.sefaz.util.assinatura.certificado.oid.OID_2_16_76_1_3_1;
import br.gov.am.sefaz.util.assinatura.certificado.oid.OID_2_16_76_1_3_3;
import br.gov.am.sefaz.util.assinatura.certificado.oid.OID_2_16_76_1_3_8;
import br.gov.am.sefaz.util.assinatura.exceptions.CertificadoException;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Certificado X.509 ICP-Brasil. A identificação do titular vem dos otherName do subject alternative
 * name (DOC-ICP-04): 2.16.76.1.3.1 para pessoa física, 2.16.76.1.3.3 (CNPJ) para pessoa jurídica e,
 * junto de 2.16.76.1.3.8, para equipamento ou aplicação.
 */
public class BasicCertificate {

	private static final int OTHER_NAME = 0;
	private static final String OID_PF = OID_2_16_76_1_3_1.OID;
	private static final String OID_CNPJ = OID_2_16_76_1_3_3.OID;
	private static final String OID_EQUIPAMENTO = OID_2_16_76_1_3_8.OID;

	private X509Certificate certificate;
	private Map<String, OIDGeneric> outrosNomes = new HashMap<String, OIDGeneric>();

	public BasicCertificate(X509Certificate certificate) {
		this.certificate = certificate;
		try {
			if (certificate != null && certificate.getSubjectAlternativeNames() != null) {
				for (List<?> nome : certificate.getSubjectAlternativeNames()) {
					if ((Integer) nome.get(0) == OTHER_NAME) {
						OIDGeneric oid = OIDGeneric.getInstance((byte[]) nome.get(1));
						outrosNomes.put(oid.getOid(), oid);
					}
				}
			}
		} catch (CertificateParsingException | CertificadoException e) {
			Logger.getLogger(BasicCertificate.class.getName()).log(Level.SEVERE, null, e);
		}
	}

	public X509Certificate getX509Certificate() {
		return certificate;
	}

	/**
	 * O CN do titular como está no certificado, por exemplo "FULANO DE TAL:12345678909".
	 */
	public String getNome() {
		try {
			for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return rdn.getValue().toString();
				}
			}
		} catch (InvalidNameException e) {
			Logger.getLogger(BasicCertificate.class.getName()).log(Level.SEVERE, null, e);
		}
		return null;
	}

	public String getSerialNumber() {
		return certificate.getSerialNumber().toString();
	}

	public Date getAfterDate() {
		return certificate.getNotAfter();
	}

	public boolean isCertificadoAc() {
		return certificate.getBasicConstraints() != -1;
	}

	public boolean hasCertificatePF() {
		return outrosNomes.containsKey(OID_PF);
	}

	public OID_2_16_76_1_3_1 getICPBRCertificatePF() {
		return (OID_2_16_76_1_3_1) outrosNomes.get(OID_PF);
	}

	public boolean hasCertificatePJ() {
		return outrosNomes.containsKey(OID_CNPJ) && !hasCertificateEquipment();
	}

	public OID_2_16_76_1_3_3 getICPBRCertificatePJ() {
		return (OID_2_16_76_1_3_3) outrosNomes.get(OID_CNPJ);
	}

	public boolean hasCertificateEquipment() {
		return outrosNomes.containsKey(OID_EQUIPAMENTO);
	}

	public OID_2_16_76_1_3_3 getICPBRCertificateEquipment() {
		return (OID_2_16_76_1_3_3) outrosNomes.get(OID_CNPJ);
	}
}
