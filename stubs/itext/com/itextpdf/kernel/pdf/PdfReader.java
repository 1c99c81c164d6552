/*
 * Stand-in for iText's PdfReader (iText is not used here, see README): it holds the bytes of the
 * uploaded PDF, which PdfSigner and SignatureUtil hand to PDFBox.
 */
package com.itextpdf.kernel.pdf;

import java.io.IOException;
import java.io.InputStream;

public class PdfReader {

    private final byte[] bytes;

    public PdfReader(InputStream is) throws IOException {
        bytes = is.readAllBytes();
    }

    public byte[] toByteArray() {
        return bytes;
    }
}
