/*
 * Turns signing material and uploads into forms the rest of the program can use. firma decrypts a
 * password-protected PKCS#8 private key, pairs it with its X.509 certificate and returns an
 * in-memory PKCS#12 keystore stream. getContenidoCer parses a certificate into a Certificado,
 * using getNumCertificado for the derived certificate number and validarVigencia for the validity
 * flag. The two archivo helpers copy uploaded or streamed content into temporary files that are
 * removed when the JVM exits.
 */
package gob.mx.tabasco.cmaig.firma.utileria

import com.google.common.base.Splitter
import com.google.common.collect.Iterables

import gob.mx.tabasco.cmaig.firma.pojos.Certificado

import java.security.KeyStore
import java.security.PrivateKey
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat

import org.apache.tomcat.util.http.fileupload.IOUtils
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder
import org.bouncycastle.operator.InputDecryptorProvider
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo
import org.springframework.web.multipart.MultipartFile

	public class Utileria {
	
	public static def firma(InputStream key, InputStream cer, String pass){

		// This runs on every call. Adding a provider that is already registered has no effect, and
		// the key converter below asks for the BC provider by name.
		Security.addProvider(new BouncyCastleProvider())

		CertificateFactory cf = CertificateFactory.getInstance("X.509")

		X509Certificate cert = cf.generateCertificate(cer)
		
		// The keystore starts empty. One password protects the decrypted key, the key entry and
		// the stored output, so callers must reopen the result with it.
		KeyStore keyStore = KeyStore.getInstance("pkcs12")
		keyStore.load(null,pass.toCharArray())
		
		Certificate[] certs=new Certificate[1]
		certs[0]=cert
		// Groovy reads the whole key stream into memory. The bytes must be DER-encoded encrypted
		// PKCS#8, or parsing fails before any password check.
		byte[] datos = key.getBytes()
		PKCS8EncryptedPrivateKeyInfo keyInfo = new PKCS8EncryptedPrivateKeyInfo(datos)
		InputDecryptorProvider pkcs8Prov = new JceOpenSSLPKCS8DecryptorProviderBuilder().build(pass.toCharArray())
		
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider( "BC" )
		// A wrong password shows up here as an exception from decryption.
		PrivateKeyInfo privateKeyInfo = keyInfo.decryptPrivateKeyInfo(pkcs8Prov)
		PrivateKey privatekey = converter.getPrivateKey(privateKeyInfo)
		
		// The single entry gets a fresh random alias on each call, so readers must list the
		// aliases rather than expect a known name.
		keyStore.setKeyEntry(UUID.randomUUID().toString(), privatekey, pass.toCharArray(),certs)
		ByteArrayOutputStream out = new ByteArrayOutputStream()
		keyStore.store(out,pass.toCharArray())
		out.close()
		return new ByteArrayInputStream(out.toByteArray())
	}
	
	public static Certificado getContenidoCer(InputStream cer){
		CertificateFactory cf = CertificateFactory.getInstance("X.509")
		X509Certificate x509 = cf.generateCertificate(cer)
		Certificado certificado = new Certificado()
		if(x509 != null){
			certificado.setVersion(x509.getVersion())
			// The serial is kept as lowercase hexadecimal, which getNumCertificado then reduces.
			certificado.setSerial(x509.getSerialNumber().toString(16))
			certificado.setNumCertificado(getNumCertificado(certificado.getSerial()))
			certificado.setFechaInicio(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(x509.getNotBefore()))
			certificado.setFechaVigencia(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(x509.getNotAfter()))
			certificado.setAlgoritmo(x509.getSigAlgName())
			certificado.setSujeto(x509.getSubjectDN().getName())
			certificado.setEmisor(x509.getIssuerDN().getName())
			// Only the expiry is compared with the current time, so the start date plays no part
			// in this flag.
			certificado.setVigencia(validarVigencia(x509.getNotAfter()))
			certificado.setKeyPublic(x509.getPublicKey())

			// Separa el sujeto por las comas que no estan entre comillas
			String[] datos = x509.getSubjectDN().getName().split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*\$)")
			for(String conjunto in datos){
				String[] dato = conjunto.split("=")
				// Each piece is split at every equals sign and only the first two parts are used.
				// Attributes not listed below are ignored.
				switch(dato[0].trim()){
					case "SERIALNUMBER":
						certificado.setNumSerial(dato[1].trim())
						break
					case "OID.2.5.4.41":
						certificado.setNombre2(dato[1].trim().replace("\"", ""))
						break
					case "CN":
						certificado.setNombreComun(dato[1].trim().replace("\"", ""))
						break
					case "EMAILADDRESS":
						certificado.setEmail(dato[1].trim())
						break
					case "O":
						certificado.setOrganizacion(dato[1].trim().replace("\"", ""))
						break
					case "C":
						certificado.setClavePais(dato[1].trim())
						break
					case "OU":
						certificado.setUnidadOrg(dato[1].trim())
						break
					// A value may hold several identifiers joined by slashes. A 12-character one
					// marks a legal entity and wins over any 13-character one regardless of order.
					// If neither length appears, the RFC and person type stay unset.
					case "OID.2.5.4.45":
						String[] rfcs = dato[1].split("/")
						boolean moral = false
						if(rfcs.length > 0){
							for(int i=0; i<rfcs.length; i++){
								if(rfcs[i].trim().length() == 12){
									certificado.setTipoPersona("Moral")
									certificado.setRfc(rfcs[i].trim())
									moral = true
									break
								}
							}
							if(!moral){
								for(int i=0; i<rfcs.length; i++){
									if(rfcs[i].trim().length() == 13){
										certificado.setTipoPersona("Física")
										certificado.setRfc(rfcs[i].trim())
										break
									}
								}
							}
						}else{
							// This is reached only when splitting leaves no pieces, such as a
							// value made only of slashes.
							throw new RuntimeException("El certificado al menos debe contener un RFC.")
						}
						break
				}					
			}			
		}
		return certificado
	}
	
	/**
	 * Splits the hex serial into two-character pairs and drops the first 3 from each pair. For
	 * example, "3330" gives "33" and "30", which become "3" and "0", yielding "30".
	 */
	public static String getNumCertificado(String pSerial){
		String[] parts = Iterables.toArray(Splitter.fixedLength(2).split(pSerial),String)
		String newCer = ""
		for (String p in parts) {
			newCer += p.replaceFirst("3", "")
		}
		return newCer
	}

	/**
	 * Metodo para validar la vigencia de un certificado
	 * @param pFechaVigencia
	 * Fecha a validar
	 * @return
	 * 1: Vigente, 0: vence en este momento, -1: Caducado
	 */
	public static Integer validarVigencia(Date pFechaVigencia){
		// Dates are compared at millisecond precision, so zero needs an exact match with the
		// current instant.
		return pFechaVigencia.compareTo(new Date())
	}
	
	public static File archivo (MultipartFile cer){
		// The temporary file name starts with the multipart field name, which must be at least
		// three characters or file creation throws.
		File tempFile = File.createTempFile(cer.getName(),".cer")
		tempFile.deleteOnExit()
		try (FileOutputStream out = new FileOutputStream(tempFile)) {
			IOUtils.copy(cer.getInputStream(), out)
		}		
		return tempFile
	}	
	
	public static File archivoInputStream (InputStream contenido,String name){
		// Works like archivo, using the caller's name as prefix and a .pdf suffix. The input
		// stream is read to its end but not closed here.
		File tempFile = File.createTempFile(name,".pdf")
		tempFile.deleteOnExit()
		try (FileOutputStream out = new FileOutputStream(tempFile)) {
			IOUtils.copy(contenido, out)
		}
		return tempFile
	}
}
