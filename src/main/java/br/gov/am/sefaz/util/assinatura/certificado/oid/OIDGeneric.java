/*
 * Decodes a DER-encoded value made of an OID and a tagged string, and returns an OIDGeneric or the
 * subclass named after that OID. getInstance picks out the OID and the string payload, loads the
 * class by name, sets the oid and data fields, then calls initialize(). Subclasses may override
 * initialize() to split data into properties through initialize(Object[]). An OID with no matching
 * class still yields a plain OIDGeneric holding the oid and the raw text.
 */
package br.gov.am.sefaz.util.assinatura.certificado.oid;

import br.gov.am.sefaz.util.assinatura.exceptions.CertificadoException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DLSequence;

public class OIDGeneric {

    private String oid = null;
    private String data = null;

    /**
     * Filled only by initialize(Object[]), which maps each field name to its slice of data.
     */
    protected Map<String, String> properties = new HashMap<String, String>();

    protected OIDGeneric() {
    }

    public static OIDGeneric getInstance(byte[] data) throws CertificadoException {
        DLSequence sequence = null;
        DEROctetString octetString = null;
        DERPrintableString printableString = null;
        DERUTF8String utf8String = null;
        DERIA5String ia5String = null;
        OIDGeneric oidGenerico = null;

        // Get Object
        try ( ASN1InputStream ais = new ASN1InputStream(data) ) {
            // The outer object is either the sequence itself or a tagged wrapper around it, and
            // both forms end up in sequence.
            Object dl = ais.readObject();
            if ( dl instanceof DLSequence )
                sequence = (DLSequence) dl;
            else if ( dl instanceof DERTaggedObject )
                sequence = (DLSequence) ((DERTaggedObject) dl).getObject();

            ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) sequence.getObjectAt(0);
            DERTaggedObject geo = (DERTaggedObject) sequence.getObjectAt(1);

            // A second tag level can wrap the value, so one extra layer is peeled off before the
            // string type is checked.
            if ( geo.getObject() instanceof DERTaggedObject )
                geo = (DERTaggedObject) geo.getObject();

            if ( geo.getObject() instanceof DEROctetString )
                octetString = (DEROctetString) geo.getObject();
            else if ( geo.getObject() instanceof DERPrintableString )
                printableString = (DERPrintableString) geo.getObject();
            else if ( geo.getObject() instanceof DERUTF8String )
                utf8String = (DERUTF8String) geo.getObject();
            else if ( geo.getObject() instanceof DERIA5String )
                ia5String = (DERIA5String) geo.getObject();

            // Dots become underscores to form the class name, so OID 2.16.76.1.3.3 maps to class
            // OID_2_16_76_1_3_3 in this package.
            String className = "br.gov.am.sefaz.util.assinatura.certificado.oid.OID_" + oid.getId().replaceAll("[.]", "_");
            try {
                Class<?> cl = Class.forName(className);
                oidGenerico = (OIDGeneric) cl.newInstance();
            } catch ( InstantiationException ex ) {
                throw new CertificadoException("Can not instace class '" + className + "'.", ex);
            } catch ( IllegalAccessException ex ) {
                throw new CertificadoException("Was not possible instace class '" + className + "'.", ex);
            } catch ( ClassNotFoundException ex ) {
                // An unknown OID is not an error: it is logged and the base class is used, so the
                // caller still gets the oid and the data.
                Logger.getLogger(OIDGeneric.class.getName()).log(Level.SEVERE, null, ex);
                oidGenerico = new OIDGeneric();
            }

            oidGenerico.oid = oid.getId();
            if ( octetString != null ) {
                // The octet bytes are decoded with the platform default charset.
                oidGenerico.data = new String(octetString.getOctets());
            } else if ( printableString != null ) {
                oidGenerico.data = printableString.getString();
            } else if ( utf8String != null ) {
                oidGenerico.data = utf8String.getString();
            } else {
                oidGenerico.data = ia5String.getString();
            }

            // Runs after oid and data are set, so overrides may read data.
            oidGenerico.initialize();
        } catch ( IOException e ) {
            e.printStackTrace();
            throw new CertificadoException(e);
        }
        return oidGenerico;
    }

    protected void initialize() {
    }

    /**
     * Reads objects as alternating key and size pairs and cuts data into consecutive slices. With
     * data "1234567" and pairs ("a",3),("b",5), the result is a="123" and b="4567", because the
     * end index is clamped to the data length.
     */
    protected void initialize( Object[] objects ) {
        int posicao = 0;
        for ( int i = 0; i < objects.length; i++ ) {
            String key = (String) objects[i];
            i++;
            int size = (Integer) objects[i];

            properties.put(key, data.substring(posicao, Math.min(posicao + size, data.length())));
            posicao += size;
        }
    }

    public String getOid() {
        return oid;
    }

    public String getData() {
        return data;
    }
}
