/*
 * Boots the whole application on a random port with Consul disabled and calls its signing
 * endpoints over HTTP. post builds the multipart form the endpoints take: one or more PDFs, the
 * test certificate, the encrypted key, the password, and the reason, place and lock fields. It
 * returns the HTTP status and the parsed JSON. Signed output is decoded and passed to
 * MaterialFirma.firmas, which verifies each signature field against the test certificate. Some
 * tests chain calls, feeding one signed answer back as the next upload.
 */
package gob.mx.tabasco.cmaig.firma.webservice

import com.fasterxml.jackson.databind.ObjectMapper

import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.core.io.ByteArrayResource
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.util.LinkedMultiValueMap

import static gob.mx.tabasco.cmaig.firma.MaterialFirma.*
import static org.junit.jupiter.api.Assertions.*

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = 'spring.cloud.consul.enabled=false')
class FirmaRestControllerTest {

    // The template is already bound to the random port, so tests pass only relative paths.
    @Autowired
    TestRestTemplate rest

    ObjectMapper json = new ObjectMapper()

    // A plain ByteArrayResource reports no filename, so the part would not go out as a file
    // upload. The override supplies one.
    static ByteArrayResource archivo(byte[] contenido, String nombre) {
        new ByteArrayResource(contenido) {
            String getFilename() { nombre }
        }
    }

    /** Posts the multipart form of the endpoints and returns the status and the JSON answer. */
    List post(String ruta, List<byte[]> pdfs, String bloqueo = 'no', String password = PASSWORD) {
        def form = new LinkedMultiValueMap<String, Object>()
        // Every PDF goes under the same 'archivo' field as doc1.pdf, doc2.pdf and so on. The bulk
        // test expects these names back.
        pdfs.eachWithIndex { pdf, i -> form.add('archivo', archivo(pdf, "doc${i + 1}.pdf")) }
        form.add('cer', archivo(CERTIFICADO.encoded, 'firmante.cer'))
        form.add('key', archivo(KEY, 'firmante.key'))
        [password: password, razon: 'Revisión', lugar: 'Villahermosa', bloqueo: bloqueo].each { k, v -> form.add(k, v) }
        def headers = new HttpHeaders()
        headers.contentType = MediaType.MULTIPART_FORM_DATA
        def respuesta = rest.postForEntity(ruta, new HttpEntity(form, headers), String)
        // Error answers are parsed too, so every status the tests reach must carry a JSON body.
        [respuesta.statusCodeValue, json.readValue(respuesta.body, Map)]
    }

    /** The signed PDF of /firma-pdf and /firma-pdf2: Base64 text, carried by JSON as Base64 once more. */
    static byte[] firmado(Map respuesta) {
        new String(respuesta.archivo.decodeBase64()).decodeBase64()
    }

    @Test
    void 'the application starts and reports itself healthy'() {
        assertEquals('UP', rest.getForObject('/actuator/health', Map).status)
    }

    @Test
    void 'firma-pdf signs in a field named after the RFC and refuses a second signature by it'() {
        def (estado, respuesta) = post('/firma-pdf', [pdf()])
        assertEquals(200, estado)
        // Codigo is a string in the body, while the HTTP status on the previous line is an
        // integer.
        assertEquals(['200', RFC, NUM_SERIAL, NUM_CERTIFICADO],
                [respuesta.codigo, respuesta.rfc, respuesta.firmante, respuesta.serialNumber])
        byte[] pdf = firmado(respuesta)
        // The only field is expected to be named after the RFC and to verify.
        assertEquals([(RFC): true], firmas(pdf))

        // The already signed output is uploaded again. Only the body's codigo is checked, not the
        // HTTP status.
        def (estado2, otra) = post('/firma-pdf', [pdf])
        assertEquals('500', otra.codigo)
        assertEquals('ya se encuentra firmada', otra.mensaje)
        assertNull(otra.archivo)
    }

    @Test
    void 'firma-pdf gives no signed file for a wrong password'() {
        def (estado, respuesta) = post('/firma-pdf', [pdf()], 'no', 'otra')
        // A wrong password yields HTTP 500.
        assertEquals(500, estado)
        assertNull(respuesta.archivo)
    }

    @Test
    void 'firma-pdf2 signs its own output again, and both signatures verify'() {
        def (estado, primera) = post('/firma-pdf2', [pdf()])
        // The first call's signed PDF becomes the second call's upload.
        def (estado2, segunda) = post('/firma-pdf2', [firmado(primera)])
        assertEquals(RFC, segunda.rfc)
        def resultado = firmas(firmado(segunda))
        // Only the verification results are compared, since the field names of the two signatures
        // are not asserted.
        assertEquals([true, true], resultado.values() as List)
    }

    @Test
    void 'firma-pdf-masivo signs each file under its name'() {
        def (estado, respuesta) = post('/firma-pdf-masivo', [pdf(), pdf()])
        assertEquals('200', respuesta.codigo)
        assertEquals(['doc1.pdf', 'doc2.pdf'], respuesta.archivos*.nombre)
        // Bulk contents are decoded once, unlike the single-file endpoints handled by firmado.
        respuesta.archivos.each { assertEquals([(RFC): true], firmas(it.contenido.decodeBase64())) }
    }

    @Test
    void 'firma-pdf-masivo answers the error map when a file is already signed by the RFC'() {
        // Index 1 picks the JSON map from post's status and answer pair.
        byte[] firmadoYa = firmado(post('/firma-pdf', [pdf()])[1])
        // One fresh and one already signed PDF. The whole batch is expected to fail, returning no
        // files at all.
        def (estado, respuesta) = post('/firma-pdf-masivo', [pdf(), firmadoYa])
        assertEquals(['500', 'ya se encuentra firmada', RFC], [respuesta.codigo, respuesta.mensaje, respuesta.rfc])
        assertNull(respuesta.archivos)
    }

    @Test
    void 'bloqueo other than no certifies the document with DocMDP P=1'() {
        // 'no' expects no DocMDP entry, which the safe navigation below turns into null. 'si'
        // expects permission level 1.
        [no: null, si: 1].each { bloqueo, permiso ->
            byte[] pdf = firmado(post('/firma-pdf', [pdf()], bloqueo)[1])
            PDDocument.load(pdf).withCloseable { documento ->
                def perms = documento.documentCatalog.COSObject.getCOSDictionary(COSName.PERMS)
                def docMdp = perms?.getCOSDictionary(COSName.DOCMDP)
                // P is read from the TransformParams of the first signature reference.
                assertEquals(permiso, docMdp?.getCOSArray(COSName.REFERENCE)?.getObject(0)
                        ?.getCOSDictionary(COSName.TRANSFORM_PARAMS)?.getInt(COSName.P))
                // Certifying must not stop the signature from verifying.
                assertEquals([(RFC): true], firmas(pdf))
            }
        }
    }
}
