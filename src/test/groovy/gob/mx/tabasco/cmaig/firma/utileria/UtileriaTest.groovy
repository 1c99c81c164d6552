package gob.mx.tabasco.cmaig.firma.utileria

import org.junit.jupiter.api.Test
import org.springframework.mock.web.MockMultipartFile

import java.security.KeyStore

import static gob.mx.tabasco.cmaig.firma.MaterialFirma.*
import static org.junit.jupiter.api.Assertions.*

class UtileriaTest {

    // The certificate is encoded to DER and handed to getContenidoCer as a stream, as an uploaded
    // .cer would be. By default it expires one day from now.
    static def contenido(String rfcs, Date noDespues = new Date(System.currentTimeMillis() + DIA)) {
        Utileria.getContenidoCer(new ByteArrayInputStream(certificado(rfcs, noDespues).encoded))
    }

    @Test
    void 'getContenidoCer reads the RFC, person type, names, serials and validity'() {
        def certificado = contenido(RFC)
        // Expects vigencia 1 for this certificate, which is still valid for about a day.
        assertEquals(['Física', RFC, NUM_SERIAL, 'JUAN PEREZ LOPEZ', 'DESPACHO PEREZ, S.C.', NUM_CERTIFICADO, 1],
                [certificado.tipoPersona, certificado.rfc, certificado.numSerial, certificado.nombreComun,
                 certificado.organizacion, certificado.numCertificado, certificado.vigencia])
    }

    @Test
    void 'getContenidoCer takes a 12-character RFC as Moral over a 13-character one in any order'() {
        // Both orders are tried, so the result cannot depend on which value comes first in the
        // attribute.
        ["DPE010101AB1 / $RFC", "$RFC / DPE010101AB1"].each { rfcs ->
            def certificado = contenido(rfcs.toString())
            assertEquals(['Moral', 'DPE010101AB1'], [certificado.tipoPersona, certificado.rfc])
        }
    }

    @Test
    void 'getContenidoCer gives vigencia -1 for an expired certificate'() {
        assertEquals(-1, contenido(RFC, new Date(System.currentTimeMillis() - DIA)).vigencia)
    }

    @Test
    void 'firma pairs the key with the certificate in a PKCS#12 keystore under the password'() {
        // The same password is used to open the keystore, so the test expects firma to protect it
        // with the password it was given.
        def stream = Utileria.firma(new ByteArrayInputStream(KEY), new ByteArrayInputStream(CERTIFICADO.encoded), PASSWORD)
        KeyStore ks = KeyStore.getInstance('PKCS12')
        ks.load(stream, PASSWORD.toCharArray())
        List aliases = ks.aliases().toList()
        // Exactly one alias is expected, holding both the key and the certificate.
        assertEquals(1, aliases.size())
        assertTrue(ks.isKeyEntry(aliases[0]))
        assertEquals(CERTIFICADO, ks.getCertificate(aliases[0]))
        // Byte arrays are turned into Lists, because assertEquals on arrays compares identity and
        // not content.
        assertEquals(PAR.private.encoded as List, ks.getKey(aliases[0], PASSWORD.toCharArray()).encoded as List)
    }

    @Test
    void 'firma throws for a wrong password'() {
        assertThrows(Exception) {
            Utileria.firma(new ByteArrayInputStream(KEY), new ByteArrayInputStream(CERTIFICADO.encoded), 'otra')
        }
    }

    @Test
    void 'archivo and archivoInputStream copy the upload into a temp file with its suffix'() {
        byte[] bytes = pdf()
        File cer = Utileria.archivo(new MockMultipartFile('cer', 'firmante.cer', null, CERTIFICADO.encoded))
        File pdf = Utileria.archivoInputStream(new ByteArrayInputStream(bytes), 'documento')
        assertTrue(cer.name.endsWith('.cer'))
        assertArrayEquals(CERTIFICADO.encoded, cer.bytes)
        assertTrue(pdf.name.endsWith('.pdf'))
        assertArrayEquals(bytes, pdf.bytes)
    }

    @Test
    void 'archivo and archivoInputStream throw when the upload cannot be read'() {
        // Every read throws, so any attempt to copy the stream fails with IOException.
        InputStream rota = new InputStream() { int read() { throw new IOException('rota') } }
        assertThrows(IOException) { Utileria.archivoInputStream(rota, 'documento') }
        // The file is overridden to hand back the broken stream, so the copy fails inside archivo
        // and not while building the upload.
        def cer = new MockMultipartFile('cer', 'firmante.cer', null, new byte[0]) { InputStream getInputStream() { rota } }
        assertThrows(IOException) { Utileria.archivo(cer) }
    }
}
