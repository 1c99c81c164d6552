/*
 * Spring REST endpoints that add a detached CAdES signature to uploaded PDFs, using a private key
 * and certificate that also arrive as uploads. Each endpoint turns the key, certificate and
 * password into a keystore through Utileria.firma and reads the first alias's key and chain. It
 * reads the signer's RFC and serial numbers through Utileria.getContenidoCer. Each PDF is opened
 * twice: one reader feeds an append-mode PdfSigner, and the other feeds SignatureUtil to list
 * existing signatures. The endpoints return maps holding the signed PDF in Base64; /firma-pdf and
 * /firma-pdf-masivo refuse a document that already has a field named after the RFC.
 */
package gob.mx.tabasco.cmaig.firma.webservice

import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfReader
import com.itextpdf.kernel.pdf.StampingProperties
import com.itextpdf.signatures.BouncyCastleDigest
import com.itextpdf.signatures.DigestAlgorithms
import com.itextpdf.signatures.IExternalDigest
import com.itextpdf.signatures.IExternalSignature
import com.itextpdf.signatures.PdfSigner
import com.itextpdf.signatures.PrivateKeySignature
import com.itextpdf.signatures.SignatureUtil

import gob.mx.tabasco.cmaig.firma.pojos.ArchivoBean
import gob.mx.tabasco.cmaig.firma.pojos.Certificado
import gob.mx.tabasco.cmaig.firma.utileria.Utileria

import java.security.KeyStore
import java.security.PrivateKey
import java.security.Security
import java.security.cert.Certificate
import java.text.SimpleDateFormat

import org.apache.tomcat.util.codec.binary.Base64
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile

@RestController
class FirmaRestController {
    @PostMapping("/firma-pdf")
    def firmaMulti(@RequestParam("archivo") MultipartFile archivo,
                   @RequestParam("cer") MultipartFile cer,
                   @RequestParam("key") MultipartFile key,
                   @RequestParam("password") String pass,
                   @RequestParam("razon") String razon,
                   @RequestParam("lugar") String lugar,
                   @RequestParam("bloqueo") String bloqueo) {
        // addProvider leaves the provider list unchanged when a provider with the same name is
        // already installed, so repeated requests do not stack copies. The instance is still used
        // below for its name.
        BouncyCastleProvider provider = new BouncyCastleProvider()
        Security.addProvider(provider)
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType())
        // The password unlocks both the keystore stream built from the .key/.cer pair and, below,
        // the private key inside it.
        ks.load(Utileria.firma(key.getInputStream(), cer.getInputStream(), pass), pass.toCharArray())
        // Only the first alias is used, so the stream from Utileria.firma is expected to hold a
        // single key entry.
        String alias = ks.aliases().nextElement()
        PrivateKey pk = ks.getKey(alias, pass.toCharArray())
        Certificate[] chain = ks.getCertificateChain(alias)
        Certificado certificado = Utileria.getContenidoCer(cer.getInputStream())
        ByteArrayOutputStream out = new ByteArrayOutputStream()
        PdfReader reader = new PdfReader(archivo.getInputStream())
        // A second reader over a fresh stream of the same upload is needed because the first
        // reader belongs to the PdfSigner. SignatureUtil requires its own PdfDocument to inspect
        // existing signature fields.
        PdfReader reader2 = new PdfReader(archivo.getInputStream())
        // Append mode writes the new signature as an incremental update, so earlier signatures in
        // the file keep covering their original bytes.
        PdfSigner signer = new PdfSigner(reader, out, new StampingProperties().useAppendMode())
        String fechaFinal = ""
        PdfDocument pdfDoc = new PdfDocument(reader2)
        SignatureUtil signUtil = new SignatureUtil(pdfDoc)
        List names = signUtil.getSignatureNames()
        println(names)
        try {
            // A signature field named after the signer's RFC means the document was already signed by them
            for (String name : names) {
                if (name.equals(certificado.rfc)) {
                    // The signature date is a PDF date string; with the "D:" prefix removed it
                    // starts with yyyyMMddHHmmss. The next line slices it into dd/MM/yyyy
                    // HH:mm:ss. A string shorter than 14 characters throws here, and that
                    // exception also lands in the catch below.
                    String fecha = signUtil.getSignature(name).getDate().toString().replaceAll("D:", "")
                    fechaFinal = "${fecha.substring(6, 8)}/${fecha.substring(4, 6)}/${fecha.substring(0, 4)} ${fecha.substring(8, 10)}:${fecha.substring(10, 12)}:${fecha.substring(12, 14)}"
                    // The exception reaches the catch block, so a duplicate appears to the client
                    // as codigo "500" with this message. The HTTP status stays as Spring's
                    // default.
                    throw new IOException("ya se encuentra firmada")
                }
            }
            signer.getSignatureAppearance().setReason(razon).setLocation(lugar)
            // Naming the field after the RFC is what lets the loop above recognise this signer on
            // a later request.
            signer.setFieldName(certificado.rfc)
            if (bloqueo.equals("no")) {
                // Level 0 is iText's NOT_CERTIFIED, an approval signature; any value other than
                // "no" gives level 1, CERTIFIED_NO_CHANGES_ALLOWED.
                signer.setCertificationLevel(0)
            } else {
                signer.setCertificationLevel(1)
            }
            IExternalSignature pks = new PrivateKeySignature(pk, DigestAlgorithms.SHA256, provider.getName())
            IExternalDigest digest = new BouncyCastleDigest()
            // The null arguments mean no CRL list, OCSP client or timestamp authority is used. An
            // estimated size of 0 lets iText size the signature container itself.
            signer.signDetached(digest, pks, chain, null, null, null, 0, PdfSigner.CryptoStandard.CADES)
            LinkedHashMap result = new LinkedHashMap()
            result.put("codigo", "200")
            result.put("firmante", certificado.numSerial)
            result.put("serialNumber", certificado.numCertificado)
            result.put("rfc", certificado.rfc)
            // getSignDate returns a Calendar; Groovy's .time gives its Date for formatting.
            result.put("fecha", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(signer.getSignDate().time))
            // encodeBase64 yields a byte array of Base64 text, not a String, unlike the batch
            // endpoint.
            result.put("archivo", Base64.encodeBase64(out.toByteArray()))
            return result
        } catch (Exception e) {
            LinkedHashMap result = new LinkedHashMap()
            result.put("codigo", "500")
            result.put("firmante", certificado.numSerial)
            result.put("serialNumber", certificado.numCertificado)
            result.put("rfc", certificado.rfc)
            // Here the raw Calendar goes into the map unformatted, unlike the success branch.
            result.put("fecha", signer.getSignDate())
            result.put("mensaje", e.getMessage())
            return result
        }

    }

    @PostMapping("/firma-pdf2")
    def firmaBase64(@RequestParam("archivo") MultipartFile archivo,
                    @RequestParam("cer") MultipartFile cer,
                    @RequestParam("key") MultipartFile key,
                    @RequestParam("password") String pass,
                    @RequestParam("razon") String razon,
                    @RequestParam("lugar") String lugar,
                    @RequestParam("bloqueo") String bloqueo) {
        BouncyCastleProvider provider = new BouncyCastleProvider()
        Security.addProvider(provider)
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType())
        ks.load(Utileria.firma(key.getInputStream(), cer.getInputStream(), pass), pass.toCharArray())
        String alias = ks.aliases().nextElement()
        PrivateKey pk = ks.getKey(alias, pass.toCharArray())
        Certificate[] chain = ks.getCertificateChain(alias)
        Certificado certificado = Utileria.getContenidoCer(cer.getInputStream())
        ByteArrayOutputStream out = new ByteArrayOutputStream()
        PdfReader reader = new PdfReader(archivo.getInputStream())
        PdfReader reader2 = new PdfReader(archivo.getInputStream())
        PdfSigner signer = new PdfSigner(reader, out, new StampingProperties().useAppendMode())
        PdfDocument pdfDoc = new PdfDocument(reader2)
        SignatureUtil signUtil = new SignatureUtil(pdfDoc)
        List names = signUtil.getSignatureNames()
        println(names)
        signer.getSignatureAppearance().setReason(razon).setLocation(lugar)
        // A random UUID field name never matches an existing field. No duplicate check is done, so
        // the same certificate can sign the document any number of times.
        signer.setFieldName(UUID.randomUUID().toString())
        if (bloqueo.equals("no")) {
            signer.setCertificationLevel(0)
        } else {
            signer.setCertificationLevel(1)
        }
        IExternalSignature pks = new PrivateKeySignature(pk, DigestAlgorithms.SHA256, provider.getName())
        IExternalDigest digest = new BouncyCastleDigest()
        signer.signDetached(digest, pks, chain, null, null, null, 0, PdfSigner.CryptoStandard.CADES)
        LinkedHashMap result = new LinkedHashMap()
        result.put("numeroSerie", certificado.numSerial)
        result.put("rfc", certificado.rfc)
        // The unformatted Calendar is returned, and the map carries no codigo entry.
        result.put("fecha", signer.getSignDate())
        result.put("archivo", Base64.encodeBase64(out.toByteArray()))
        return result
    }

    /**
     * Every file in the batch is signed with one key, and all results are collected. Any failure,
     * including a file already signed by this RFC, discards the files signed so far and returns a
     * single error map.
     */
    @PostMapping("/firma-pdf-masivo")
    def firmaMultiMasiva(@RequestParam("archivo") MultipartFile[] archivos,
                         @RequestParam("cer") MultipartFile cer,
                         @RequestParam("key") MultipartFile key,
                         @RequestParam("password") String pass,
                         @RequestParam("razon") String razon,
                         @RequestParam("lugar") String lugar,
                         @RequestParam("bloqueo") String bloqueo) {
        BouncyCastleProvider provider = new BouncyCastleProvider()
        Security.addProvider(provider)
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType())
        ks.load(Utileria.firma(key.getInputStream(), cer.getInputStream(), pass), pass.toCharArray())
        String alias = ks.aliases().nextElement()
        PrivateKey pk = ks.getKey(alias, pass.toCharArray())
        Certificate[] chain = ks.getCertificateChain(alias)
        Certificado certificado = Utileria.getContenidoCer(cer.getInputStream())
        List<ArchivoBean> resultado = new ArrayList<ArchivoBean>()
        // This is declared outside the loop so the success response can read the sign date of the
        // last file processed.
        PdfSigner signer = null
        try {
            for (MultipartFile archivo : archivos) {
                ByteArrayOutputStream out = new ByteArrayOutputStream()
                PdfReader reader = new PdfReader(archivo.getInputStream())
                PdfReader reader2 = new PdfReader(archivo.getInputStream())
                // A new signer is created for each file, because a PdfSigner can sign only once.
                signer = new PdfSigner(reader, out, new StampingProperties().useAppendMode())
                String fechaFinal = ""
                PdfDocument pdfDoc = new PdfDocument(reader2)
                SignatureUtil signUtil = new SignatureUtil(pdfDoc)
                List names = signUtil.getSignatureNames()

                // A signature field named after the signer's RFC means the document was already signed by them
                for (String name : names) {
                    if (name.equals(certificado.rfc)) {
                        String fecha = signUtil.getSignature(name).getDate().toString().replaceAll("D:", "")
                        fechaFinal = "${fecha.substring(6, 8)}/${fecha.substring(4, 6)}/${fecha.substring(0, 4)} ${fecha.substring(8, 10)}:${fecha.substring(10, 12)}:${fecha.substring(12, 14)}"
                        throw new IOException("ya se encuentra firmada")
                    }
                }

                signer.getSignatureAppearance().setReason(razon).setLocation(lugar)
                signer.setFieldName(certificado.rfc)
                if (bloqueo.equals("no")) {
                    signer.setCertificationLevel(0)
                } else {
                    signer.setCertificationLevel(1)
                }
                IExternalSignature pks = new PrivateKeySignature(pk, DigestAlgorithms.SHA256, provider.getName())
                IExternalDigest digest = new BouncyCastleDigest()
                signer.signDetached(digest, pks, chain, null, null, null, 0, PdfSigner.CryptoStandard.CADES)
                ArchivoBean archivoF = new ArchivoBean()
                archivoF.nombre = archivo.getOriginalFilename()
                // encodeBase64String gives a String here, so each ArchivoBean carries text ready
                // for serialisation.
                archivoF.contenido = Base64.encodeBase64String(out.toByteArray())
                resultado.add(archivoF)
            }
        } catch (Exception e) {
            LinkedHashMap result = new LinkedHashMap()
            result.put("codigo", "500")
            result.put("firmante", certificado.numSerial)
            result.put("serialNumber", certificado.numCertificado)
            result.put("rfc", certificado.rfc)
            // No date is reported on failure, since the failing file may not have reached signing.
            result.put("fecha", "")
            result.put("mensaje", e.getMessage())
            return result
        }
        LinkedHashMap result = new LinkedHashMap()
        result.put("codigo", "200")
        result.put("firmante", certificado.numSerial)
        result.put("serialNumber", certificado.numCertificado)
        result.put("rfc", certificado.rfc)
        // The reported date belongs to the last file signed; the other files' sign dates are not
        // returned.
        result.put("fecha", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(signer.getSignDate().time))
        result.put("archivos", resultado)
        return result
    }

}
