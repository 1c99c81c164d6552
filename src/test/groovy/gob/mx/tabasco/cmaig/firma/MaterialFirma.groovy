/*
 * Makes at test time the material that the tests upload: an RSA key pair, a self-signed
 * certificate whose subject carries CN, O, SERIALNUMBER and OID 2.5.4.45, the private key as DER
 * encrypted PKCS#8, and small PDFs. It also checks the signatures of a signed PDF.
 */
package gob.mx.tabasco.cmaig.firma

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERPrintableString
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PKCS8Generator
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS8EncryptedPrivateKeyInfoBuilder

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate

class MaterialFirma {

    static final String PASSWORD = 'secreto'
    static final String RFC = 'PELJ800101AB1'
    static final String NUM_SERIAL = 'PELJ800101HTCRPN09'
    static final String NUM_CERTIFICADO = '30001000000400002434'
    static final KeyPair PAR = KeyPairGenerator.getInstance('RSA').with {
        initialize(2048)
        generateKeyPair()
    }
    static final long DIA = 24L * 60 * 60 * 1000

    /** A certificate whose OID 2.5.4.45 holds the given RFC value and that expires at noDespues. */
    static X509Certificate certificado(String rfcs = RFC, Date noDespues = new Date(System.currentTimeMillis() + DIA)) {
        def sujeto = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, 'JUAN PEREZ LOPEZ')
                .addRDN(BCStyle.O, 'DESPACHO PEREZ, S.C.')
                .addRDN(new ASN1ObjectIdentifier('2.5.4.45'), new DERPrintableString(rfcs))
                .addRDN(BCStyle.SERIALNUMBER, NUM_SERIAL)
                .build()
        def builder = new JcaX509v3CertificateBuilder(sujeto, new BigInteger(1, NUM_CERTIFICADO.bytes),
                new Date(noDespues.time - 2 * DIA), noDespues, sujeto, PAR.public)
        new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder('SHA256withRSA').build(PAR.private)))
    }

    static final X509Certificate CERTIFICADO = certificado()
    /** The private key as DER encrypted PKCS#8 under PASSWORD. */
    static final byte[] KEY = new JcaPKCS8EncryptedPrivateKeyInfoBuilder(PAR.private).build(
            new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(new BouncyCastleProvider())
                    .setPassword(PASSWORD.toCharArray()).build()).encoded

    static byte[] pdf() {
        PDDocument documento = new PDDocument()
        documento.addPage(new PDPage())
        ByteArrayOutputStream out = new ByteArrayOutputStream()
        documento.withCloseable { it.save(out) }
        out.toByteArray()
    }

    /** Each signature field of the PDF, with whether its CMS verifies over the signed byte range with the certificate. */
    static Map<String, Boolean> firmas(byte[] pdf, X509Certificate certificado = CERTIFICADO) {
        PDDocument.load(pdf).withCloseable { documento ->
            documento.signatureFields.collectEntries { campo ->
                def firma = campo.signature
                def cms = new CMSSignedData(new CMSProcessableByteArray(firma.getSignedContent(pdf)), firma.getContents(pdf))
                def verificador = new JcaSimpleSignerInfoVerifierBuilder().build(certificado)
                [(campo.fullyQualifiedName): cms.signerInfos.signers.every { it.verify(verificador) }]
            }
        }
    }
}
