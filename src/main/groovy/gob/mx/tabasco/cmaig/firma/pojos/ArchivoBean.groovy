/*
 * Serializable holder pairing a file name with its text content.
 */
package gob.mx.tabasco.cmaig.firma.pojos

class ArchivoBean implements Serializable{

    String nombre
    String contenido

}
