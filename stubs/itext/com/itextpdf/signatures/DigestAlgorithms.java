/*
 * Stand-in for iText's DigestAlgorithms (iText is not used here, see README): digest names as the
 * JCA knows them.
 */
package com.itextpdf.signatures;

public class DigestAlgorithms {

    public static final String SHA256 = "SHA-256";
}
