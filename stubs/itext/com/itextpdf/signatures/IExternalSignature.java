/*
 * Stand-in for iText's IExternalSignature (iText is not used here, see README): what computes the
 * signature value over the signed attributes of the container that PdfSigner builds.
 */
package com.itextpdf.signatures;

import java.security.GeneralSecurityException;

public interface IExternalSignature {

    String getHashAlgorithm();

    String getEncryptionAlgorithm();

    byte[] sign(byte[] message) throws GeneralSecurityException;
}
