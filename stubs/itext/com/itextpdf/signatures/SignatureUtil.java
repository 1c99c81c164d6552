/*
 * Stand-in for iText's SignatureUtil (iText is not used here, see README): lists, through PDFBox,
 * the signature fields of a PDF that already hold a signature.
 */
package com.itextpdf.signatures;

import com.itextpdf.kernel.pdf.PdfDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

public class SignatureUtil {

    private final Map<String, PdfSignature> signatures = new LinkedHashMap<>();

    public SignatureUtil(PdfDocument document) throws IOException {
        try (PDDocument pdf = PDDocument.load(document.getReader().toByteArray())) {
            for (PDSignatureField field : pdf.getSignatureFields()) {
                if (field.getSignature() != null) {
                    signatures.put(field.getFullyQualifiedName(),
                            new PdfSignature(field.getSignature().getCOSObject().getString(COSName.M)));
                }
            }
        }
    }

    public List<String> getSignatureNames() {
        return new ArrayList<>(signatures.keySet());
    }

    public PdfSignature getSignature(String name) {
        return signatures.get(name);
    }
}
