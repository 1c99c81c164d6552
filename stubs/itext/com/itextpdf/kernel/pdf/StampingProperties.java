/*
 * Stand-in for iText's StampingProperties (iText is not used here, see README). PdfSigner always
 * writes an incremental update, which is what append mode asks for.
 */
package com.itextpdf.kernel.pdf;

public class StampingProperties {

    public StampingProperties useAppendMode() {
        return this;
    }
}
