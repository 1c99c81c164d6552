package gob.mx.tabasco.cmaig.firma.utileria;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;

import javax.xml.bind.DatatypeConverter;

/**
 * Static helpers that hash a file, a string or a byte array with one of four digest names. The
 * digest is rendered as uppercase hexadecimal or as Base64. Names are matched exactly, so
 * "sha-256" or "hex" are rejected.
 */
public class UtilsHash {

    /**
     * Digest sizes and output lengths: MD5 gives 16 bytes, which is 32 hex or 24 Base64
     * characters. SHA-1 gives 20 bytes, 40 or 28 characters. SHA-256 gives 32 bytes, 64 or 44
     * characters. SHA-512 gives 64 bytes, 128 or 88 characters.
     */
    public static final String MD5 = "MD5";
    public static final String SHA1 = "SHA-1";
    public static final String SHA256 = "SHA-256";
    public static final String SHA512 = "SHA-512";
    public static final String HEX = "HEX";
    public static final String BASE64 = "Base64";

    /**
     * Obtiene el hash de los bytes de un archivo mediante una ruta
     * especificada en cadena segun el algoritmo y sistema de numeración indicada.
     * <br>
     * Descripción sistema de numeración:
     * HEX – Hexadecimal (Base 16)
     * Base64 – (Base 64)
     *
     * @param pRutaCompleta ruta completa de la ubicación del archivo,
     *                      por ejemplo C:/FirmaElectronica/archivo.key
     * @param pAlgoritmo    Algoritmo a utilizar "MD5","SHA-1", "SHA-256","SHA-512"
     * @param pSistemaNumeracion Posibles 'bases' de numeración a la reperesentación ("HEX","Base64")
     * @return string con los caracteres hash resultante
     * 
     * @throws IOException                   IOException se excepción que se genero
     *                                       al leer el archivo
     * 
     */
    public static String obtenerHashArchivo(String pRutaCompleta, String pAlgoritmo, String pSistemaNumeracion)
            throws IOException, Exception {
        // A null path or algorithm throws NullPointerException here. The numbering name is not
        // trimmed, so " HEX" is rejected later.
        String strRutaCompleta = pRutaCompleta.trim();
        String strAlgoritmo = pAlgoritmo.trim();

        // Only the path is checked here. The empty-algorithm check happens in hashArchivo.
        if (strRutaCompleta.isEmpty()) {
            throw new RuntimeException("Path no válida");
        }

        return hashArchivo(strRutaCompleta, strAlgoritmo, pSistemaNumeracion);
    }

    /**
     * Obtiene el hash de los bytes de un archivo mediante una ruta
     * especificada en cadena segun el algoritmo indicado, representado en HEX.
     *
     * @param pRutaCompleta ruta completa de la ubicación del archivo,
     *                      por ejemplo C:/FirmaElectronica/archivo.key
     * @param pAlgoritmo    Algoritmo a utilizar "MD5","SHA-1", "SHA-256","SHA-512"
     * @return string con los caracteres hash resultante
     * 
     * @throws IOException                   IOException se excepción que se genero
     *                                       al leer el archivo
     * 
     */
    public static String obtenerHashArchivo(String pRutaCompleta, String pAlgoritmo)
            throws IOException, Exception {
        String strRutaCompleta = pRutaCompleta.trim();
        String strAlgoritmo = pAlgoritmo.trim();

        if (strRutaCompleta.isEmpty()) {
            throw new RuntimeException("Path no válida");
        }

        return hashArchivo(strRutaCompleta, strAlgoritmo, HEX);
    }

    /**
     *
     * @param pRutaCompleta Ruta del archivo a conoce su hash, de la forma
     *                      "C:/Direccion/hola.txt".
     * @param pAlgoritmo         "MD5","SHA-1", "SHA-256","SHA-512
     * @param pSistemaNumeracion Posibles 'bases' de numeración a la reperesentación
     *                           ("HEX","Base64")
     * @return string del Hash del archivo el cual se especifica en la ruta
     * 
     * @throws IOException              Excepción al leer el archivo
     * 
     */
    private static String hashArchivo(String pRutaCompleta, String pAlgoritmo,
            String pSistemaNumeracion) throws IOException, Exception {

        String strRutaCompleta = pRutaCompleta.trim();
        String strAlgoritmo = pAlgoritmo.trim();

        if (strAlgoritmo.isEmpty()) {
            throw new RuntimeException("Algoritmo no válido");
        }

        // The numbering name is compared untrimmed, and a null value throws NullPointerException
        // at this point.
        if (pSistemaNumeracion.isEmpty()) {
            throw new RuntimeException("Sistema de numeración no válido");
        }

        File archivo;
        byte[] byteArchivo;
        String strHash = null;

        // Posibles algoritmos a utilizar MD5, SHA-1, SHA-256, SHA-512
        if (validarAlgoritmo(strAlgoritmo)) {
            // Base 64 o Base 16
            if (validarSistemaNumeracion(pSistemaNumeracion)) {
                // Se toma los bytes del archivo
                archivo = new File(strRutaCompleta);

                // Se verifica que exista
                if (archivo.exists()) {
                    // The whole file is loaded into memory before hashing, so file size is bounded
                    // by the heap. A path that exists but cannot be read as a file still throws
                    // IOException here.
                    byteArchivo = Files.readAllBytes(Paths.get(strRutaCompleta));
                } else {
                    throw new RuntimeException("El archivo no existe");
                }

                strHash = algoritmoHash(byteArchivo, pAlgoritmo, pSistemaNumeracion);

            } else {
                throw new RuntimeException("Sistema de numeración no válido");
            }
        } else {
            throw new RuntimeException("Algoritmo no válido");
        }

        // This is null when algoritmoHash failed. No exception is raised in that case.
        return strHash;

    }

    /**
     * Obtiene el hash de los bytes de a partir de una cadena caracteres
     * especificada en texto.
     * <br>
     * Descripción sistema de numeración:
     * HEX – Hexadecimal (Base 16)
     * Base64 – (Base 64)
     *
     * @param pCadena            cadena de caracteres
     * @param pAlgoritmo         Algoritmo a utilizar:
     *                           "MD5","SHA-1","SHA-256","SHA-512"
     * @param pSistemaNumeracion Posibles 'bases' de numeración a la reperesentación
     *                           ("HEX","Base64")
     * @return string con los caracteres hash resultante
     * @throws Exception excepción a la hora de generar el hash
     */
    public static String obtenerHashCadena(String pCadena, String pAlgoritmo, String pSistemaNumeracion)
            throws Exception {
        return hashCadena(pCadena, pAlgoritmo, pSistemaNumeracion);
    }

    /**
     * Obtiene el hash de los bytes de a partir de una cadena caracteres
     * especificada en texto, representado en HEX.
     *
     * @param pCadena    cadena de caracteres
     * @param pAlgoritmo Algoritmo a utilizar: "MD5","SHA-1", "SHA-256","SHA-512"
     * @return string con los caracteres hash resultante
     * @throws Exception excepción a la hora de general el hash
     */
    public static String obtenerHashCadena(String pCadena, String pAlgoritmo) throws Exception {
        return hashCadena(pCadena, pAlgoritmo, HEX);
    }

    /**
     * Obtiene el hash de un arreglo de bytes según el algoritmo especificado,
     * representado en HEX.
     * <br>Posibles algoritmos:
     * <br>
     * "MD5","SHA-1", "SHA-256","SHA-512"
     *
     * @param pByte       bytes de a obtener el hash
     * @param pAlgoritmo  Algoritmo a utilizar:
     *                    "MD5","SHA-1","SHA-256","SHA-512" posibles algoritmos
     * @return string con los caracteres hash resultante
     */
    public static String obtenerHashByte(byte[] pByte, String pAlgoritmo) {
        return hashByte(pByte, pAlgoritmo, HEX);
    }

    /**
     * Obtiene el hash de los bytes de a partir de una cadena caracteres
     * especificada en texto, algoritmo y sistema de numeración indicado.
     *
     * @param pCadena            Cadena de caracteres, es la cadena a
     *                           obtener su hash
     * @param pAlgoritmo         "MD5","SHA-1","SHA-256","SHA-512" posibles
     *                           algoritmos
     * @param pSistemaNumeracion Posibles 'bases' de numeración a la reperesentación
     *                           ("HEX","Base64")
     * @return string con los caracteres hash resultante
     * @throws Exception excepción a la hora de general el hash
     */
    private static String hashCadena(String pCadena, String pAlgoritmo, String pSistemaNumeracion) throws Exception {

        // The text is trimmed before hashing, so "abc" and "  abc " produce the same hash. Input
        // made only of whitespace is rejected as empty.
        String strCadena = pCadena.trim();
        String strAlgoritmo = pAlgoritmo.trim();

        if (strCadena.isEmpty()) {
            throw new RuntimeException("Cadena no válida");
        }

        if (strAlgoritmo.isEmpty()) {
            throw new RuntimeException("Algoritmo no válido");
        }

        if (pSistemaNumeracion.isEmpty()) {
            throw new RuntimeException("Sistema de numeración no válido");
        }

        String strHash = null;
        // Posibles algoritmos a utilizar MD5, SHA-1, SHA-256, SHA-512
        if (validarAlgoritmo(strAlgoritmo)) {
            // Base 64 o Base 16
            if (validarSistemaNumeracion(pSistemaNumeracion)) {
                try {
                    // UTF-8 is fixed so that non-ASCII text hashes the same regardless of the
                    // platform default charset. Every Java platform supports UTF-8, so the catch
                    // below is not expected to run.
                    byte[] byteCadena = strCadena.getBytes("UTF-8");
                    strHash = algoritmoHash(byteCadena, strAlgoritmo, pSistemaNumeracion);

                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException("Error en el formato de codificación de caracteres Unicode e ISO");
                }
            } else {
                throw new RuntimeException("Sistema de numeración no válido");

            }
        } else {
            throw new RuntimeException("Algoritmo no válido");

        }

        return strHash;

    }

    /**
     * Obtiene el hash de un arreglo de bytes según el algoritmo especificado.
     * <br>Posibles algoritmos:
     * <br>
     * "MD5","SHA-1", "SHA-256","SHA-512"
     *
     * @param pByte              bytes de a obtener el hash
     * @param pAlgoritmo         Algoritmo a utilizar:
     *                           "MD5","SHA-1","SHA-256","SHA-512" posibles
     *                           algoritmos
     * @param pSistemaNumeracion Posibles 'bases' de numeración a la reperesentación
     *                           ("HEX","Base64")
     * @return string con los caracteres hash resultante
     */
    private static String hashByte(byte[] pByte, String pAlgoritmo,
            String pSistemaNumeracion) {

        String strAlgoritmo = pAlgoritmo.trim();

        // Only null is rejected. An empty array is hashed normally; SHA-256 of zero bytes still
        // yields 64 hex characters. The message mentions a file even though any byte source
        // arrives here.
        if (pByte == null) {
            throw new RuntimeException("Archivo no válido");
        }

        if (strAlgoritmo.isEmpty()) {
            throw new RuntimeException("Algoritmo no válido");
        }

        if (pSistemaNumeracion.isEmpty()) {
            throw new RuntimeException("Sistema de numeración no válido");
        }

        String strHash = null;

        // Posibles algorimos a utulizar MD5, SHA-1, SHA-256, SHA-512
        if (validarAlgoritmo(strAlgoritmo)) {
            if (validarSistemaNumeracion(pSistemaNumeracion)) {
                strHash = algoritmoHash(pByte, strAlgoritmo, pSistemaNumeracion);
            } else {
                throw new RuntimeException("Sistema de numeración no válido");
            }
        } else {
            throw new RuntimeException("Algoritmo no válido");
        }

        return strHash;

    }

    /**
     * Metodo para validar si un parametro es un algoritmo soportado
     *
     * @param pAlgoritmo String sobre el cual se validará que sea un algoritmo
     * @return boolean si lo que se requiere validar es un algoritmo, true en caso
     *         contrario false
     */
    private static boolean validarAlgoritmo(String pAlgoritmo) {
        boolean chk = false;
        // Exact, case-sensitive match against the four constants. MessageDigest accepts other
        // names and spellings, but those never reach it.
        if (MD5.equals(pAlgoritmo) || SHA1.equals(pAlgoritmo) || SHA256.equals(pAlgoritmo)
                || SHA512.equals(pAlgoritmo)) {
            chk = true;
        }
        return chk;
    }

    /**
     * Metodo para validar si un parametro es un sistema de numeración soportado
     *
     * @param pSistemaNumeracion String sobre el cual se validará que sea
     *                           "HEX" o "Base64"
     * @return boolean true si es un sistema de numeración soportado, en caso
     *         contrario false
     */
    private static boolean validarSistemaNumeracion(String pSistemaNumeracion) {
        boolean chk = false;
        // Exact, case-sensitive match, so only "HEX" and "Base64" pass.
        if (BASE64.equals(pSistemaNumeracion) || HEX.equals(pSistemaNumeracion)) {
            chk = true;
        }
        return chk;
    }

    /**
     * Algoritmo para caluclar el hash de los bytes de acuerdo al algoritmo dado y
     * sistema de numeración indicado
     * <br>Posibles algoritmos:
     * <br>
     * "MD5","SHA-1", "SHA-256","SHA-512"
     * <br>
     * Descripción sistema de numeración:
     * HEX – Hexadecimal (Base 16)
     * Base64 – (Base 64)
     * 
     * @param pByte              Bytes sobre los cuales se obtendrá el hash
     * @param pAlgoritmo         Algoritmo a utilizar: "MD5",
     *                           "SHA-1","SHA-256","SHA-512" posibles algoritmos
     * @param pSistemaNumeracion Posibles 'bases' de numeración a la reperesentación
     *                           ("HEX","Base64")
     * @return string del hash de acuerdo al algoritmos indicado, o null si
     *         ocurre un error
     */
    private static String algoritmoHash(byte[] pByte, String pAlgoritmo, String pSistemaNumeracion) {

        String hashValue = null;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance(pAlgoritmo);
            messageDigest.update(pByte);
            // printHexBinary below comes from JAXB. Java 11 and later no longer bundle JAXB, so it
            // must be on the classpath there.
            byte[] digestedBytes = messageDigest.digest();

            // Any value other than Base64 falls through to hexadecimal. Callers have already
            // limited the value to HEX or Base64.
            if (BASE64.equals(pSistemaNumeracion)) {
                // Representación en numeración base 64
                hashValue = Base64.getEncoder().encodeToString(digestedBytes);

            } else {
                // Se utiliza la base 16 para representarlo
                hashValue = DatatypeConverter.printHexBinary(digestedBytes);
            }

        } catch (Exception ex) {

            // Any failure, including an unavailable algorithm, yields null instead of an
            // exception. Every caller passes that null on unchanged.
            hashValue = null;
        }

        return hashValue;
    }
}
