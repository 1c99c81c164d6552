/*
 * Stand-in for iText's IExternalDigest (iText is not used here, see README): where PdfSigner gets
 * the message digests for the signature container.
 */
package com.itextpdf.signatures;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public interface IExternalDigest {

    MessageDigest getMessageDigest(String hashAlgorithm) throws GeneralSecurityException;
}
