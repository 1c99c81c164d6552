/*
 * Stand-in for iText's PrivateKeySignature (iText is not used here, see README): signs with a
 * private key through the named JCA provider.
 */
package com.itextpdf.signatures;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

public class PrivateKeySignature implements IExternalSignature {

    private final PrivateKey pk;
    private final String hashAlgorithm;
    private final String provider;

    public PrivateKeySignature(PrivateKey pk, String hashAlgorithm, String provider) {
        this.pk = pk;
        this.hashAlgorithm = hashAlgorithm;
        this.provider = provider;
    }

    @Override
    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    @Override
    public String getEncryptionAlgorithm() {
        return pk.getAlgorithm();
    }

    @Override
    public byte[] sign(byte[] message) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(
                hashAlgorithm.replace("-", "") + "with" + getEncryptionAlgorithm(), provider);
        signature.initSign(pk);
        signature.update(message);
        return signature.sign();
    }
}
