/*
 * Stand-in for iText's PdfSignature (iText is not used here, see README): a signature already in
 * the file, as SignatureUtil reads it.
 */
package com.itextpdf.signatures;

public class PdfSignature {

    private final String date;

    PdfSignature(String date) {
        this.date = date;
    }

    /** The raw PDF date of the signature's /M entry, such as D:20260101120000+00'00'. */
    public String getDate() {
        return date;
    }
}
