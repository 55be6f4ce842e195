/*
 * PreparaToken builds test certificates from one shared key pair, carrying otherName entries for a
 * person, a company and a server. Certificado reads the CPF or CNPJ from them, and Dispositivo
 * filters a keystore's entries by that identifier. The last test creates a software token and
 * opens it through its PKCS#11 library.
 */
package br.gov.am.sefaz.util.assinatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import br.gov.am.sefaz.assinador.dk.Ambiente;
import br.gov.am.sefaz.util.assinatura.dispositivos.base.Dispositivo;
import br.gov.am.sefaz.util.assinatura.dispositivos.base.DispositivoFactory;
import br.gov.am.sefaz.util.assinatura.dispositivos.base.DispositivoSoFactory;
import br.gov.am.sefaz.util.assinatura.exceptions.InvalidPinException;
import br.gov.am.sefaz.util.assinatura.keystore.KeystoreSo;
import br.gov.am.sefaz.util.assinatura.keystore.base.Keystore;
import br.gov.am.sefaz.util.assinatura.keystore.loader.MacKeyChainLoader;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import token.PreparaToken;

/**
 * The holder's identity read from the otherName entries of ICP-Brasil certificates (DOC-ICP-04),
 * and the token's certificates loaded through a PKCS#11 driver.
 */
public class CertificadoTest {

    private static final String CPF = "12345678909";
    private static final String CNPJ_EMPRESA = "11222333000181";
    private static final String CNPJ_SERVIDOR = "44555666000172";
    /**
     * A fixed eight-digit field, the CPF, two zero-filled fields and a text, joined with no
     * separators.
     */
    private static final String DADOS_PF = "01011980" + CPF + "00000000000" + "000000000000000" + "SSP AM";

    /**
     * One key pair serves every certificate and keystore entry. It is built once when the class
     * loads, so a failure there becomes IllegalStateException and fails the class's
     * initialisation.
     */
    private static final KeyPair PAR = par();

    private static KeyPair par() {
        try {
            return PreparaToken.novoPar();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static X509Certificate pessoaFisica() throws Exception {
        return PreparaToken.certificado(PAR, "FULANO DE TAL:" + CPF, 30, "2.16.76.1.3.1", DADOS_PF, "2.16.76.1.3.6", "000000000000");
    }

    /**
     * The company certificate also carries the person's data, so the PJ checks must not be misled
     * by the CPF inside it.
     */
    private static X509Certificate empresa() throws Exception {
        return PreparaToken.certificado(PAR, "EMPRESA LTDA:" + CNPJ_EMPRESA, 30, "2.16.76.1.3.4", DADOS_PF, "2.16.76.1.3.2",
                "FULANO DE TAL", "2.16.76.1.3.3", CNPJ_EMPRESA, "2.16.76.1.3.7", "000000000000");
    }

    /**
     * The server's CNPJ differs from the company's, so the filter test can tell which entry
     * matched.
     */
    private static X509Certificate equipamento() throws Exception {
        return PreparaToken.certificado(PAR, "servidor.empresa.com.br", 30, "2.16.76.1.3.8", "EMPRESA LTDA", "2.16.76.1.3.3",
                CNPJ_SERVIDOR, "2.16.76.1.3.2", "FULANO DE TAL", "2.16.76.1.3.4", DADOS_PF);
    }

    @Test
    public void identificacaoDePessoaFisicaJuridicaEEquipamento() throws Exception {
        X509Certificate x509 = pessoaFisica();
        Certificado pf = new Certificado(x509);
        assertTrue(pf.hasCertificatePF());
        assertFalse(pf.hasCertificatePJ());
        assertEquals(CPF, pf.getIdentificador());
        // The name is the whole subject CN, including the CPF after the colon.
        assertEquals("FULANO DE TAL:" + CPF, pf.getNome());
        assertEquals(x509.getSerialNumber().toString(), pf.getSerialNumber());
        assertFalse(pf.isCertificadoAc());

        Certificado pj = new Certificado(empresa());
        assertFalse(pj.hasCertificatePF());
        assertFalse(pj.hasCertificateEquipment());
        assertTrue(pj.hasCertificatePJ());
        // For the company, the identifier is its CNPJ, even though the person's CPF is also
        // present.
        assertEquals(CNPJ_EMPRESA, pj.getIdentificador());

        Certificado equipamento = new Certificado(equipamento());
        assertTrue(equipamento.hasCertificateEquipment());
        assertFalse(equipamento.hasCertificatePJ());
        assertEquals(CNPJ_SERVIDOR, equipamento.getIdentificador());
        assertEquals("servidor.empresa.com.br", equipamento.getNome());

        // A certificate without otherName entries gives an empty identifier, not null.
        assertEquals("", new Certificado(PreparaToken.certificado(PAR, "SEM IDENTIFICACAO", 30)).getIdentificador());
    }

    @Test
    public void dispositivoFiltraPeloCpfOuCnpjDoUsuario() throws Exception {
        // An in-memory PKCS12 store holds three entries under the password "s". It is wrapped as
        // the device's only keystore, and the device is given that same password.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("pf", PAR.getPrivate(), "s".toCharArray(), new Certificate[] { pessoaFisica() });
        ks.setKeyEntry("pj", PAR.getPrivate(), "s".toCharArray(), new Certificate[] { empresa() });
        ks.setKeyEntry("equipamento", PAR.getPrivate(), "s".toCharArray(), new Certificate[] { equipamento() });
        Dispositivo dispositivo = new Dispositivo();
        dispositivo.setSenha("s");
        dispositivo.setLista(Collections.<Keystore>singletonList(new KeystoreSo(ks)));

        // Filtering by CPF returns only the person's entry, although the company and server
        // certificates also contain that CPF in their data.
        List<Certificado> doCpf = dispositivo.recuperarCertificados(CPF);
        assertEquals(1, doCpf.size());
        assertEquals("pf", doCpf.get(0).getAlias());
        assertEquals("pj", dispositivo.recuperarCertificados(CNPJ_EMPRESA).get(0).getAlias());
        assertEquals("equipamento", dispositivo.recuperarCertificados(CNPJ_SERVIDOR).get(0).getAlias());
        // An identifier found in no certificate gives an empty list.
        assertTrue(dispositivo.recuperarCertificados("98765432100").isEmpty());
    }

    @Test
    public void tokenPeloDriverAbreSoComOPinCerto() throws Exception {
        // Deleting the token directory makes each run start from a newly created token.
        FileUtils.deleteDirectory(new File("target/softhsm"));
        Ambiente.prepararToken(Ambiente.NOME, CPF, "365");
        MacKeyChainLoader loader = new MacKeyChainLoader();
        // The wrong PIN goes first: once logged in, the token stays open for the rest of the JVM.
        loader.setCallbackHandler(pin("0000"));
        assertThrows(InvalidPinException.class, () -> loader.getKeyStoreFromDriver("softhsm2", PreparaToken.BIBLIOTECA));

        loader.setCallbackHandler(pin(Ambiente.PIN));
        KeyStore token = loader.getKeyStoreFromDriver("softhsm2", PreparaToken.BIBLIOTECA);
        // The key entry's alias is the holder name, a colon and the CPF.
        assertTrue(token.isKeyEntry(Ambiente.NOME + ":" + CPF));

        // One device a slot, each opening its own: SoftHSM2's free slot has a token that is not
        // initialized, which gives no device.
        Map<String, String> drivers = Collections.singletonMap("softhsm2", PreparaToken.BIBLIOTECA);
        assertEquals(1, DispositivoSoFactory.carregarDispositivos(drivers, pin(Ambiente.PIN)).size());
        assertEquals(1, DispositivoFactory.carregarDispositivos(drivers, pin(Ambiente.PIN)).size());
    }

    /**
     * Answers the login prompt by filling the first callback, cast to PasswordCallback; any other
     * callback type there throws ClassCastException.
     */
    private static CallbackHandler pin(String pin) {
        return callbacks -> ((PasswordCallback) callbacks[0]).setPassword(pin.toCharArray());
    }
}
