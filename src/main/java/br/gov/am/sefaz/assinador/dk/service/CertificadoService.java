/*
 * Finds signing certificates on the local device loaded by DispositivoSoFactory. buscaCertificado
 * keeps the device's unexpired certificates for nrCpfCnpj and hands them to testeCadeia.
 * testeCadeia checks that each one can sign a bundled PDF and asks the server at url, over a TLS
 * context built from that certificate, whether it answers pong. buscaCertificados lists unexpired,
 * non-CA certificates that carry an identifier. getCertificadoP11 returns the first certificate
 * matching an identifier from the device loaded by carregarP11. Every method is static and the
 * private constructor prevents instances.
 */
package br.gov.am.sefaz.assinador.dk.service;

import br.gov.am.sefaz.assinador.dk.exception.SistemaException;
import br.gov.am.sefaz.assinador.dk.log.Log;
import br.gov.am.sefaz.assinador.dk.util.Utils;
import br.gov.am.sefaz.util.assinatura.Certificado;
import br.gov.am.sefaz.util.assinatura.assinador.AssinadorPdfCrc;
import br.gov.am.sefaz.util.assinatura.dispositivos.base.Dispositivo;
import br.gov.am.sefaz.util.assinatura.dispositivos.base.DispositivoSoFactory;
import br.gov.am.sefaz.util.assinatura.exceptions.InicializandoKeystoreException;
import br.gov.am.sefaz.util.http.Connection;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

public class CertificadoService {
	private CertificadoService() {
	}

	public static Certificado buscaCertificado(String nrCpfCnpj, String url, int timeout)
			throws InicializandoKeystoreException, SistemaException {
		Dispositivo dispositivo = DispositivoSoFactory.carregar();

		List<Certificado> certificados = dispositivo.recuperarCertificados(nrCpfCnpj);
		List<Certificado> certificadosEncontrados = new ArrayList<Certificado>();

		Certificado retorno = null;
		Date data = Calendar.getInstance().getTime();
		for (Certificado c : certificados) {
			// A certificate whose getAfterDate lies before the current moment is skipped and only
			// logged.
			if ((c.getAfterDate().before(data))) {
				Log.salvar(new StringBuilder().append("Certificado ").append(c.getAlias()).append(" vencido em ")
						.append(c.getAfterDate()).toString());
				continue;
			}
			certificadosEncontrados.add(c);
		}
		// If no certificate survives the filter, testeCadeia returns null. It still reads the
		// bundled PDF first, so it can throw SistemaException even then.
		retorno = testeCadeia(certificadosEncontrados, url, timeout);
		return retorno;
	}

	public static List<Certificado> buscaCertificados() throws InicializandoKeystoreException {
		Dispositivo dispositivo = DispositivoSoFactory.carregar();
		List<Certificado> certificados = dispositivo.recuperarCertificados();
		List<Certificado> certificadosEncontrados = new ArrayList<Certificado>();
		Date data = Calendar.getInstance().getTime();
		for (Certificado c : certificados) {
			// CA certificates and ones without an identifier are dropped before the expiry check,
			// so they are never logged as expired.
			if (c.isCertificadoAc()) {
				continue;
			}
			if (c.getIdentificador() == null || c.getIdentificador().isEmpty()) {
				continue;
			}

			if ((c.getAfterDate().before(data))) {
				// Unlike buscaCertificado, this method reports expiry through java.util.logging
				// instead of Log.salvar.
				Logger.getLogger(CertificadoService.class.getName()).log(Level.SEVERE,
						new StringBuilder().append("Certificado ").append(c.getAlias()).append(" vencido em ")
								.append(c.getAfterDate()).toString());
				continue;
			}
			certificadosEncontrados.add(c);
		}
		return certificadosEncontrados;
	}

	// Picks the first certificate that can sign and is accepted by the server ("pong"),
	// falling back to the first one that can sign.
	private static Certificado testeCadeia(List<Certificado> certificadosEncontrados, String url, Integer timeout)
			throws SistemaException {
		Certificado retorno = null;
		Certificado pre = null;
		// The sample content is read before the size checks, so a missing resource throws even
		// when the list is empty.
		byte[] conteudo = getConteudo();
		// With exactly one candidate there is no server round-trip. It is returned if it has a
		// private key and signing the sample gives non-null output; otherwise the result is null.
		if (certificadosEncontrados.size() == 1) {
			pre = certificadosEncontrados.get(0);
			try {
				if (pre.getChavePrivada() != null) {
					if ((new AssinadorPdfCrc(pre).assinar(conteudo)) != null) {
						retorno = pre;
					}
				}
			} catch (Exception ex) {
				Logger.getLogger(CertificadoService.class.getName()).log(Level.SEVERE, null, ex);
			}

		} else if (certificadosEncontrados.size() > 1) {
			for (Certificado c : certificadosEncontrados) {
				try {
					if (c.getChavePrivada() == null) {
						continue;
					}
					if ((new AssinadorPdfCrc(c).assinar(conteudo)) == null) {
						continue;
					}

					// pre keeps the first certificate that passed the signing test, so the method
					// still returns a usable certificate rather than null if no server answers
					// pong.
					if (pre == null) {
						pre = c;
					}
					SSLContext sslsf = Utils.getSSLContext(c);
					// Sends an empty POST using a TLS context built from this certificate. Any
					// reply other than exactly "pong", or an exception logged below, moves on to
					// the next candidate.
					String jsonRet = Connection.sendPost(url, null, null, sslsf, timeout);
					if ((!"pong".equals(jsonRet))) {
						continue;
					}
					retorno = c;
					break;
				} catch (Exception ex) {
					Logger.getLogger(CertificadoService.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			if (retorno == null) {
				retorno = pre;
			}
		}
		return retorno;
	}

	private static byte[] getConteudo() throws SistemaException {
		byte[] conteudo = null;
		try {
			// getResourceAsStream yields null when /arquivo.pdf is not on the classpath.
			// FileNotFoundException and NullPointerException are both reported as a missing
			// configuration file, and any other IOException as a read error, each wrapped in
			// SistemaException.
			conteudo = Utils.readFile(CertificadoService.class.getResourceAsStream("/arquivo.pdf"));
		} catch (FileNotFoundException ex) {
			Logger.getLogger(CertificadoService.class.getName()).log(Level.SEVERE, null, ex);
			throw new SistemaException("Arquivo de configuração não encontrado");
		} catch (NullPointerException ex) {
			Logger.getLogger(CertificadoService.class.getName()).log(Level.SEVERE, null, ex);
			throw new SistemaException("Arquivo de configuração não encontrado");
		} catch (IOException ex) {
			Logger.getLogger(CertificadoService.class.getName()).log(Level.SEVERE, null, ex);
			throw new SistemaException("Erro ao ler o arquivo de configuração");
		}
		return conteudo;
	}

	public static Certificado getCertificadoP11(String identificador) {
		Dispositivo dispositivo = DispositivoSoFactory.carregarP11();
		List<Certificado> certificados = dispositivo.recuperarCertificadosLista(identificador);
		// Only the first match is returned, with no expiry or private-key check, and null means
		// nothing matched.
		if (!certificados.isEmpty()) {
			return certificados.get(0);
		}
		return null;
	}

}
