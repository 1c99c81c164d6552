/*
 * Checks UtilsHash against fixed digests of "abc" for each of its four algorithm constants. Each
 * digest is computed from a string, from a temp file and from a byte array. Expected Base64 values
 * are derived from the same hex digests, so one table covers both output forms. A second test maps
 * each refusal message to the call that should raise it.
 */
package gob.mx.tabasco.cmaig.firma.utileria

import org.junit.jupiter.api.Test

import java.nio.file.Files

import static org.junit.jupiter.api.Assertions.*

class UtilsHashTest {

    /** Known digests of "abc", in hexadecimal. */
    static final Map<String, String> ABC = [
            (UtilsHash.MD5)   : '900150983CD24FB0D6963F7D28E17F72',
            (UtilsHash.SHA1)  : 'A9993E364706816ABA3E25717850C26C9CD0D89D',
            (UtilsHash.SHA256): 'BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD',
            (UtilsHash.SHA512): 'DDAF35A193617ABACC417349AE20413112E6FA4E89A97EA20A9EEEE64B55D39A' +
                    '2192992A274FC1A836BA3C23A3FEEBBD454D4423643CE80E2A9AC94FA54CA49F']

    // Decodes the hex into raw bytes and encodes those bytes as Base64. For example, the 32 hex
    // characters of MD5 become 16 bytes, which give 24 Base64 characters.
    static String base64(String hex) {
        hex.decodeHex().encodeBase64().toString()
    }

    @Test
    void 'a string, a file and a byte array give the known digests in HEX and Base64'() {
        // The file holds exactly the three bytes of "abc", so it must hash the same as the string.
        File archivo = Files.createTempFile('abc', '.txt').toFile()
        archivo.deleteOnExit()
        archivo.text = 'abc'
        ABC.each { algoritmo, hex ->
            assertEquals(hex, UtilsHash.obtenerHashCadena('abc', algoritmo))
            assertEquals(base64(hex), UtilsHash.obtenerHashCadena('abc', algoritmo, UtilsHash.BASE64))
            assertEquals(hex, UtilsHash.obtenerHashArchivo(archivo.path, algoritmo))
            assertEquals(base64(hex), UtilsHash.obtenerHashArchivo(archivo.path, algoritmo, UtilsHash.BASE64))
            assertEquals(hex, UtilsHash.obtenerHashByte('abc'.bytes, algoritmo))
        }
    }

    @Test
    void 'unknown algorithms and numbering systems, an empty string and a missing file are refused'() {
        // The directory is new and the file is never created, so the path surely does not exist.
        File falta = new File(Files.createTempDirectory('hash').toFile(), 'no-existe.txt')
        // Each key is the exact message expected from the RuntimeException thrown by its closure.
        // 'SHA-384' and lowercase 'hex' are outside the accepted constants, and a string of only
        // blanks counts as invalid.
        [
                'Algoritmo no válido'            : { UtilsHash.obtenerHashCadena('abc', 'SHA-384') },
                'Sistema de numeración no válido': { UtilsHash.obtenerHashCadena('abc', UtilsHash.SHA256, 'hex') },
                'Cadena no válida'               : { UtilsHash.obtenerHashCadena('  ', UtilsHash.SHA256) },
                'El archivo no existe'           : { UtilsHash.obtenerHashArchivo(falta.path, UtilsHash.SHA256) },
        ].each { mensaje, llamada ->
            assertEquals(mensaje, assertThrows(RuntimeException, llamada as org.junit.jupiter.api.function.Executable).message)
        }
    }
}
