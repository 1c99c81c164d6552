/*
 * Stand-in for iText's PdfDocument (iText is not used here, see README): it gives SignatureUtil
 * the reader whose PDF it inspects.
 */
package com.itextpdf.kernel.pdf;

public class PdfDocument {

    private final PdfReader reader;

    public PdfDocument(PdfReader reader) {
        this.reader = reader;
    }

    public PdfReader getReader() {
        return reader;
    }
}
