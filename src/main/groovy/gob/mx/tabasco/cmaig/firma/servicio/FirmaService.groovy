/*
 * Declares a Spring service component whose class body defines no members.
 */
package gob.mx.tabasco.cmaig.firma.servicio

import org.springframework.stereotype.Service

@Service
class FirmaService {


}
