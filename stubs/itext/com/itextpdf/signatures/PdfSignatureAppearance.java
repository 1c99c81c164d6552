/*
 * Stand-in for iText's PdfSignatureAppearance (iText is not used here, see README): the reason and
 * location that PdfSigner writes into the signature dictionary.
 */
package com.itextpdf.signatures;

public class PdfSignatureAppearance {

    String reason;
    String location;

    public PdfSignatureAppearance setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public PdfSignatureAppearance setLocation(String location) {
        this.location = location;
        return this;
    }
}
