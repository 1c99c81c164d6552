/*
 * Holds the data read from a certificate as a plain serializable bean: subject and issuer details,
 * validity dates, algorithm, several SAT-labelled result fields, a file path and name, and the
 * public key. Each field has one getter and one setter that store or return the reference as
 * given, with no validation, conversion or cross-field checks, so callers decide formats and keep
 * related values consistent. Instances share no state and need no call order; any field never set
 * stays null.
 */
package gob.mx.tabasco.cmaig.firma.pojos;

import java.io.Serializable;
import java.security.PublicKey;

/**
 * Has only the implicit no-argument constructor, so an instance is built empty and filled field by
 * field through the setters.
 */
public class Certificado implements Serializable{
	/**
	 * Kept fixed at 1, so adding or removing fields does not change the stream identity; data
	 * written before such a change still deserializes, with fields absent from the stream left at
	 * their defaults.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Wrapper type like vigencia: the getter can return null, and unboxing that into an int throws
	 * NullPointerException.
	 */
	private Integer version;
	private String serial;
	private String numCertificado;
	private String sujeto;
	private String emisor;
	/**
	 * Dates are stored as text in whatever format the caller supplies; comparing them as strings
	 * orders them correctly only if that format sorts chronologically.
	 */
	private String fechaInicio;
	private String fechaVigencia;
	private String algoritmo;
	private String email;
	private String clavePais;
	private String organizacion;
	private String oid;
	private String nombreComun;
	private String rfc;
	private String mensajeSAT;
	private String codeSAT;
	private String descripcionSAT;
	private String tipoPersona;
	private String rutaPfx;
	private Integer vigencia;
	private String uidFirmante;
	/**
	 * Independent of serial and numCertificado: setting one never updates the others, so callers
	 * must fill each one they rely on.
	 */
	private String numSerial;
	private String nombre2;
	private String unidadOrg;
	
	private String nombreArchivoCer;
	/**
	 * PublicKey extends java.security.Key, which is Serializable, so the key is written out
	 * together with the rest of the bean.
	 */
	private PublicKey keyPublic;


	public String getNombreArchivoCer() {
	    return nombreArchivoCer;
	}

	public void setNombreArchivoCer(String nombreArchivoCer) {
	    this.nombreArchivoCer = nombreArchivoCer;
	}

	public PublicKey getKeyPublic() {
	    return keyPublic;
	}

	public void setKeyPublic(PublicKey keyPublic) {
	    this.keyPublic = keyPublic;

	}

	public String getUnidadOrg() {
	    return unidadOrg;
	}

	public void setUnidadOrg(String unidadOrg) {
	    this.unidadOrg = unidadOrg;
	}

	public String getUidFirmante() {
	    return uidFirmante;
	}

	public void setUidFirmante(String uidFirmante) {
	    this.uidFirmante = uidFirmante;
	}

	public Integer getVersion() {
	    return version;
	}

	public void setVersion(Integer version) {
	    this.version = version;
	}

	public String getSerial() {
	    return serial;
	}

	public void setSerial(String serial) {
	    this.serial = serial;
	}

	public String getNumCertificado() {
	    return numCertificado;
	}

	public void setNumCertificado(String numCertificado) {
	    this.numCertificado = numCertificado;
	}

	public String getSujeto() {
	    return sujeto;
	}

	public void setSujeto(String sujeto) {
	    this.sujeto = sujeto;
	}

	public String getEmisor() {
	    return emisor;
	}

	public void setEmisor(String emisor) {
	    this.emisor = emisor;
	}

	public String getFechaInicio() {
	    return fechaInicio;
	}

	public void setFechaInicio(String fechaInicio) {
	    this.fechaInicio = fechaInicio;
	}

	public String getFechaVigencia() {
	    return fechaVigencia;
	}

	public void setFechaVigencia(String fechaVigencia) {
	    this.fechaVigencia = fechaVigencia;
	}

	public String getAlgoritmo() {
	    return algoritmo;
	}

	public void setAlgoritmo(String algoritmo) {
	    this.algoritmo = algoritmo;
	}

	public String getEmail() {
	    return email;
	}

	public void setEmail(String email) {
	    this.email = email;
	}

	public String getClavePais() {
	    return clavePais;
	}

	public void setClavePais(String clavePais) {
	    this.clavePais = clavePais;
	}

	public String getOrganizacion() {
	    return organizacion;
	}

	public void setOrganizacion(String organizacion) {
	    this.organizacion = organizacion;
	}

	public String getOid() {
	    return oid;
	}

	public void setOid(String oid) {
	    this.oid = oid;
	}

	public String getNombreComun() {
	    return nombreComun;
	}

	public void setNombreComun(String nombreComun) {
	    this.nombreComun = nombreComun;
	}

	public String getRfc() {
	    return rfc;
	}

	public void setRfc(String rfc) {
	    this.rfc = rfc;
	}

	public String getMensajeSAT() {
	    return mensajeSAT;
	}

	public void setMensajeSAT(String mensajeSAT) {
	    this.mensajeSAT = mensajeSAT;
	}

	public String getCodeSAT() {
	    return codeSAT;
	}

	public void setCodeSAT(String codeSAT) {
	    this.codeSAT = codeSAT;
	}

	public String getDescripcionSAT() {
	    return descripcionSAT;
	}

	public void setDescripcionSAT(String descripcionSAT) {
	    this.descripcionSAT = descripcionSAT;
	}

	public String getTipoPersona() {
	    return tipoPersona;
	}

	public void setTipoPersona(String tipoPersona) {
	    this.tipoPersona = tipoPersona;
	}

	public String getRutaPfx() {
	    return rutaPfx;
	}

	public void setRutaPfx(String rutaPfx) {
	    this.rutaPfx = rutaPfx;
	}

	public Integer getVigencia() {
	    return vigencia;
	}

	public void setVigencia(Integer vigencia) {
	    this.vigencia = vigencia;
	}

	public String getNumSerial() {
	    return numSerial;
	}

	public void setNumSerial(String numSerial) {
	    this.numSerial = numSerial;
	}

	public String getNombre2() {
	    return nombre2;
	}

	public void setNombre2(String nombre2) {
	    this.nombre2 = nombre2;
	}
}
