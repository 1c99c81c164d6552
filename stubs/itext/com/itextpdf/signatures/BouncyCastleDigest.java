/*
 * Stand-in for iText's BouncyCastleDigest (iText is not used here, see README): message digests
 * from the BouncyCastle provider.
 */
package com.itextpdf.signatures;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BouncyCastleDigest implements IExternalDigest {

    private static final Provider PROVIDER = new BouncyCastleProvider();

    @Override
    public MessageDigest getMessageDigest(String hashAlgorithm) throws GeneralSecurityException {
        return MessageDigest.getInstance(hashAlgorithm, PROVIDER);
    }
}
