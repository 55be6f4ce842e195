package br.gov.am.sefaz.util.assinatura.selector;

import java.security.Key;
import java.security.PublicKey;

import javax.xml.crypto.KeySelectorResult;

/**
 * Representation of the result of a {@code KeySelector selection}.
 *
 * <p>
 * A simple holder for a {@code PublicKey}.</p>
 *
 * @see KeySelector
 * @see KeyValue
 */
class SimpleKeySelectorResult implements KeySelectorResult {

    private PublicKey pk;

    public SimpleKeySelectorResult(PublicKey pk) {
        this.pk = pk;
    }

    @Override
    public Key getKey() {
        return this.pk;
    }

}
