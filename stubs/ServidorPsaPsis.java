/*
 * Stand-in del PSA, del PSIS i del bus (OSB), servidors que aqui no es tenen: signa i valida de veritat amb stubs/sig.p12.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.security.*;
import java.security.cert.*;
import java.util.*;

public class ServidorPsaPsis {

	static final String ATRIBUT = "urn:catcert:psis:certificateAttributes:VinculatedPerson", PDF = "ISO-8859-1";
	static PrivateKey clau;
	static X509Certificate certificat;

	public static void main(String[] args) throws Exception {
		inicia(8089);
	}

	public static HttpServer inicia(int port) throws Exception {
		KeyStore magatzem = KeyStore.getInstance("PKCS12");
		magatzem.load(new FileInputStream("stubs/sig.p12"), "sigproves".toCharArray());
		clau = (PrivateKey) magatzem.getKey("sig", "sigproves".toCharArray());
		certificat = (X509Certificate) magatzem.getCertificate("sig");
		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		servidor.createContext("/", intercanvi -> {
			String cami = intercanvi.getRequestURI().getPath();
			Properties in = new Properties(), out = new Properties();
			ByteArrayOutputStream cos = new ByteArrayOutputStream();
			int estat = 200;
			try {
				in.load(intercanvi.getRequestBody());
				ServidorPsaPsis.class.getDeclaredMethod(cami.substring(cami.lastIndexOf('/') + 1), Properties.class, Properties.class).invoke(null, in, out);
			} catch (Exception e) {
				estat = 500;
				e.printStackTrace();
			}
			out.store(cos, null);
			intercanvi.sendResponseHeaders(estat, cos.size());
			intercanvi.getResponseBody().write(cos.toByteArray());
			intercanvi.close();
		});
		servidor.start();
		return servidor;
	}

	static String signa(byte[] resum) throws Exception {
		Signature signatura = Signature.getInstance("SHA256withRSA");
		signatura.initSign(clau);
		signatura.update(resum);
		// The element holds only a SHA256withRSA value over the hash plus the certificate, unlike
		// real XAdES, which signs a SignedInfo with references and qualifying properties.
		return text(("<Signature><SignatureValue>" + text(signatura.sign()) + "</SignatureValue><X509Certificate>" + text(certificat.getEncoded())
				+ "</X509Certificate></Signature>").getBytes());
	}

	static boolean verifica(String xml, byte[] resum) throws Exception {
		Signature signatura = Signature.getInstance("SHA256withRSA");
		signatura.initVerify(certificat);
		signatura.update(resum);
		return signatura.verify(Base64.getDecoder().decode(xml.split("</?SignatureValue>")[1]));
	}

	static byte[] resum(Properties in) throws Exception {
		byte[] document = binari(in, "document");
		return document != null ? sha256(document) : binari(in, "hash");
	}

	static void signaXades(Properties in, Properties out) throws Exception {
		out.setProperty("signatura", signa(resum(in)));
	}

	static void validaXades(Properties in, Properties out) throws Exception {
		String xml = new String(binari(in, "signatura"));
		boolean correcta = verifica(xml, resum(in));
		valida(certificat, correcta ? null : "La signatura no correspon a les dades", in, out);
		if (correcta && in.containsKey("mode")) {
			out.setProperty("novaSignatura", text(xml.replace("</Signature>", "<CompleteCertificateRefs>" + text(sha256(certificat.getEncoded()))
					+ "</CompleteCertificateRefs></Signature>").getBytes()));
			out.setProperty("ticket", UUID.randomUUID().toString());
			out.setProperty("validaFins", String.valueOf(certificat.getNotAfter().getTime()));
		}
	}

	static void notificaValidacio(Properties in, Properties out) throws Exception {
		validaXades(in, out);
		System.out.println("OSB " + in.getProperty("modul") + " " + in.getProperty("idPeticio") + " valid=" + out.getProperty("valid"));
	}

	static void signaPdf(Properties in, Properties out) throws Exception {
		byte[] pdf = binari(in, "document");
		// The signature is appended as a text line after the PDF bytes, unlike a real PDF
		// signature, which sits in a signature dictionary inside the file.
		String linia = "\n%" + in.getProperty("origenCDA", "") + " " + signa(sha256(pdf));
		out.setProperty("signatura", text((new String(pdf, PDF) + linia).getBytes(PDF)));
	}

	static void validaPdf(Properties in, Properties out) throws Exception {
		String pdf = new String(binari(in, "document"), PDF);
		String xml = new String(Base64.getDecoder().decode(pdf.substring(pdf.lastIndexOf(' ') + 1)));
		valida(certificat, verifica(xml, sha256(pdf.substring(0, pdf.lastIndexOf("\n%")).getBytes(PDF))) ? null : "La signatura no correspon al PDF", in, out);
	}

	static void validaCertificat(Properties in, Properties out) throws Exception {
		valida((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(binari(in, "certificat"))), null, in, out);
	}

	static void valida(X509Certificate c, String rao, Properties in, Properties out) throws IOException {
		try {
			// Only certificates issued by the stub's own certificate and within their dates pass,
			// whereas a real validation service accepts the certificate authorities it trusts.
			c.verify(certificat.getPublicKey());
			c.checkValidity();
		} catch (GeneralSecurityException e) {
			rao = rao != null ? rao : "Certificat no valid: " + e.getMessage();
		}
		out.setProperty("valid", String.valueOf(rao == null));
		if (rao != null) {
			out.setProperty("raoInvalid", rao);
		}
		Properties subjecte = new Properties();
		subjecte.load(new StringReader(c.getSubjectX500Principal().toString().replace(", ", "\n")));
		for (String atribut : in.getProperty("atributs", "").split(",")) {
			String camp = atribut.equals(ATRIBUT + "Name") ? "GIVENNAME" : atribut.equals(ATRIBUT + "Surname") ? "SURNAME" : "SERIALNUMBER";
			if (atribut.startsWith(ATRIBUT)) {
				out.setProperty(atribut, subjecte.getProperty(camp));
			}
		}
	}

	static byte[] sha256(byte[] dades) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(dades);
	}

	static byte[] binari(Properties p, String nom) {
		return p.containsKey(nom) ? Base64.getDecoder().decode(p.getProperty(nom)) : null;
	}

	static String text(byte[] dades) {
		return Base64.getEncoder().encodeToString(dades);
	}
}
