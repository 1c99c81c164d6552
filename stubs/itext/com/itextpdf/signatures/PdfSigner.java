/*
 * Stand-in for iText's PdfSigner (iText is not used here, see README). signDetached has PDFBox
 * append an incremental update holding a new signature field, and fills it with a detached CAdES
 * container that BouncyCastle builds over the signed byte range. The signature value comes from
 * the given IExternalSignature and the digests from the IExternalDigest.
 */
package com.itextpdf.signatures;

import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.StampingProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;

public class PdfSigner {

    public enum CryptoStandard { CADES }

    private final PdfReader reader;
    private final OutputStream out;
    private final Calendar signDate = Calendar.getInstance();
    private final PdfSignatureAppearance appearance = new PdfSignatureAppearance();
    private String fieldName;
    private int certificationLevel;

    public PdfSigner(PdfReader reader, OutputStream out, StampingProperties properties) {
        this.reader = reader;
        this.out = out;
    }

    public PdfSignatureAppearance getSignatureAppearance() {
        return appearance;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** 0 gives an approval signature; 1 a certification signature that allows no changes. */
    public void setCertificationLevel(int certificationLevel) {
        this.certificationLevel = certificationLevel;
    }

    public Calendar getSignDate() {
        return signDate;
    }

    /** The CRL list, OCSP client and timestamp authority are not supported and must be null. */
    public void signDetached(IExternalDigest externalDigest, IExternalSignature externalSignature,
            Certificate[] chain, Collection<?> crlList, Object ocspClient, Object tsaClient,
            int estimatedSize, CryptoStandard sigtype) throws IOException, GeneralSecurityException {
        if (estimatedSize == 0) {
            estimatedSize = 8192;
            for (Certificate certificate : chain) {
                estimatedSize += certificate.getEncoded().length;
            }
        }
        try (PDDocument document = PDDocument.load(reader.toByteArray())) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(COSName.getPDFName("ETSI.CAdES.detached"));
            signature.setReason(appearance.reason);
            signature.setLocation(appearance.location);
            signature.setSignDate(signDate);
            if (certificationLevel == 1) {
                certify(document, signature);
            }
            SignatureOptions options = new SignatureOptions();
            options.setPreferredSignatureSize(estimatedSize);
            document.addSignature(signature, options);
            for (PDSignatureField field : document.getSignatureFields()) {
                if (field.getCOSObject().getCOSDictionary(COSName.V) == signature.getCOSObject()) {
                    field.setPartialName(fieldName);
                }
            }
            ExternalSigningSupport external = document.saveIncrementalForExternalSigning(out);
            external.setSignature(container(external.getContent(), externalDigest, externalSignature, chain));
        }
    }

    /** Makes the signature a certification signature with DocMDP permission P=1. */
    private static void certify(PDDocument document, PDSignature signature) {
        COSDictionary params = new COSDictionary();
        params.setItem(COSName.TYPE, COSName.TRANSFORM_PARAMS);
        params.setInt(COSName.P, 1);
        params.setName(COSName.V, "1.2");
        COSDictionary reference = new COSDictionary();
        reference.setItem(COSName.TYPE, COSName.SIG_REF);
        reference.setItem(COSName.TRANSFORM_METHOD, COSName.DOCMDP);
        reference.setItem(COSName.TRANSFORM_PARAMS, params);
        params.setDirect(true);
        reference.setDirect(true);
        COSArray references = new COSArray();
        references.add(reference);
        signature.getCOSObject().setItem(COSName.REFERENCE, references);
        COSDictionary perms = new COSDictionary();
        perms.setItem(COSName.DOCMDP, signature);
        document.getDocumentCatalog().getCOSObject().setItem(COSName.PERMS, perms);
    }

    /** A detached CMS SignedData over the content, with signing-certificate-v2 and the chain. */
    private static byte[] container(InputStream content, IExternalDigest externalDigest,
            IExternalSignature externalSignature, Certificate[] chain)
            throws IOException, GeneralSecurityException {
        String hashAlgorithm = externalSignature.getHashAlgorithm();
        AlgorithmIdentifier digestAlgorithm = new DefaultDigestAlgorithmIdentifierFinder().find(hashAlgorithm);
        X509Certificate certificate = (X509Certificate) chain[0];
        byte[] certificateHash = externalDigest.getMessageDigest(hashAlgorithm).digest(certificate.getEncoded());
        Attribute signingCertificate = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new DERSet(new SigningCertificateV2(new ESSCertIDv2(digestAlgorithm, certificateHash))));
        DigestCalculatorProvider digests = algorithm -> {
            MessageDigest digest;
            try {
                digest = externalDigest.getMessageDigest(hashAlgorithm);
            } catch (GeneralSecurityException e) {
                throw new OperatorCreationException(e.getMessage(), e);
            }
            return new DigestCalculator() {
                private final OutputStream stream = new DigestOutputStream(OutputStream.nullOutputStream(), digest);

                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return algorithm;
                }

                public OutputStream getOutputStream() {
                    return stream;
                }

                public byte[] getDigest() {
                    return digest.digest();
                }
            };
        };
        ContentSigner signer = new ContentSigner() {
            private final ByteArrayOutputStream signedAttributes = new ByteArrayOutputStream();

            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new DefaultSignatureAlgorithmIdentifierFinder().find(
                        hashAlgorithm.replace("-", "") + "with" + externalSignature.getEncryptionAlgorithm());
            }

            public OutputStream getOutputStream() {
                return signedAttributes;
            }

            public byte[] getSignature() {
                try {
                    return externalSignature.sign(signedAttributes.toByteArray());
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // PAdES keeps the signing time in the signature dictionary, not in the signed attributes.
            DefaultSignedAttributeTableGenerator attributes =
                    new DefaultSignedAttributeTableGenerator(new AttributeTable(signingCertificate));
            generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(digests)
                    .setSignedAttributeGenerator(parameters ->
                            attributes.getAttributes(parameters).remove(CMSAttributes.signingTime))
                    .build(signer, new JcaX509CertificateHolder(certificate)));
            generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
            return generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
        } catch (CMSException | OperatorCreationException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
    }
}
