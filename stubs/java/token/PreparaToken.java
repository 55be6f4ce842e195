/*
 * Stand-in tool for the user's ICP-Brasil token (see the README): writes to the SoftHSM2 token,
 * which stands in for the smart card or token, a new RSA key and a made-up, self-signed person
 * certificate: CN "NOME:CPF" and otherName 2.16.76.1.3.1 laid out as DOC-ICP-04 says (birth date,
 * CPF, NIS, RG, issuer and UF). Run it through stubs/prepara-token.sh, which makes the token.
 */
package token;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class PreparaToken {

    public static final String BIBLIOTECA = "/usr/lib/softhsm/libsofthsm2.so";
    public static final String OID_PESSOA_FISICA = "2.16.76.1.3.1";
    private static final long DIA = 24L * 60 * 60 * 1000;

    /** Arguments: NOME CPF PIN [DIAS of validity from now; negative gives an expired one]. */
    public static void main(String[] args) throws Exception {
        String nome = args[0];
        String cpf = args[1];
        int dias = args.length > 3 ? Integer.parseInt(args[3]) : 365;
        KeyPair par = novoPar();
        // nascimento (8), CPF (11), NIS (11), RG (15), órgão expedidor e UF (6)
        X509Certificate certificado = certificado(par, nome + ":" + cpf, dias,
                OID_PESSOA_FISICA, "01011980" + cpf + "00000000000" + "000000000000000" + "SSP AM");

        Provider provider = Security.getProvider("SunPKCS11").configure("--name = preparo\nlibrary = " + BIBLIOTECA + "\nslotListIndex = 0");
        KeyStore token = KeyStore.getInstance("PKCS11", provider);
        token.load(null, args[2].toCharArray());
        token.setKeyEntry(nome + ":" + cpf, par.getPrivate(), null, new Certificate[] { certificado });
        System.out.println("Certificado de " + nome + ":" + cpf + " gravado no token, válido até " + certificado.getNotAfter());
    }

    public static KeyPair novoPar() throws Exception {
        KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
        gerador.initialize(2048);
        return gerador.generateKeyPair();
    }

    /**
     * A self-signed certificate for the CN, valid for the days given, with the otherName entries
     * given as pairs of object identifier and text.
     */
    public static X509Certificate certificado(KeyPair par, String cn, int dias, String... outrosNomes) throws Exception {
        long agora = System.currentTimeMillis();
        Date fim = new Date(agora + dias * DIA);
        Date inicio = new Date(Math.min(agora, fim.getTime()) - DIA);
        X500Name titular = new X500Name("CN=" + cn + ", OU=Certificado de teste, O=ICP-Brasil, C=BR");

        ASN1EncodableVector nomes = new ASN1EncodableVector();
        for (int i = 0; i < outrosNomes.length; i += 2) {
            nomes.add(new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] {
                new ASN1ObjectIdentifier(outrosNomes[i]),
                new DERTaggedObject(true, 0, new DEROctetString(outrosNomes[i + 1].getBytes(StandardCharsets.US_ASCII))) })));
        }
        JcaX509v3CertificateBuilder construtor = new JcaX509v3CertificateBuilder(titular, BigInteger.valueOf(agora), inicio, fim,
                titular, par.getPublic());
        construtor.addExtension(Extension.subjectAlternativeName, false, GeneralNames.getInstance(new DERSequence(nomes)));
        return new JcaX509CertificateConverter().getCertificate(
                construtor.build(new JcaContentSignerBuilder("SHA256withRSA").build(par.getPrivate())));
    }
}
