/*
 * Stand-in del PSA i del PSIS, servidors que aqui no es tenen: signa i valida de veritat amb stubs/sig.p12.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.security.*;
import java.security.cert.*;
import java.util.*;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.*;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.*;
import org.w3c.dom.Document;

public class ServidorPsaPsis {

	static final String ATRIBUT = "urn:catcert:psis:certificateAttributes:VinculatedPerson";
	static final XMLSignatureFactory FABRICA = XMLSignatureFactory.getInstance("DOM");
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

	static void signaXades(Properties in, Properties out) throws Exception {
		byte[] document = binari(in, "document");
		Document xml = document(null);
		KeyInfoFactory claus = FABRICA.getKeyInfoFactory();
		FABRICA.newXMLSignature(FABRICA.newSignedInfo(
				FABRICA.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				FABRICA.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
				Arrays.asList(FABRICA.newReference("document", FABRICA.newDigestMethod(DigestMethod.SHA256, null), null, null, null,
						document != null ? sha256(document) : binari(in, "hash")))),
				claus.newKeyInfo(Arrays.asList(claus.newX509Data(Arrays.asList(certificat))))).sign(new DOMSignContext(clau, xml));
		out.setProperty("signatura", text(bytes(xml)));
	}

	static void validaXades(Properties in, Properties out) throws Exception {
		byte[] document = binari(in, "document");
		Document xml = document(binari(in, "signatura"));
		DOMValidateContext context = new DOMValidateContext(certificat.getPublicKey(), xml.getDocumentElement());
		context.setURIDereferencer((referencia, c) -> new OctetStreamData(new ByteArrayInputStream(document)));
		XMLSignature signatura = FABRICA.unmarshalXMLSignature(context);
		Reference referencia = (Reference) signatura.getSignedInfo().getReferences().get(0);
		boolean correcta = signatura.getSignatureValue().validate(context)
				&& (document == null ? Arrays.equals(referencia.getDigestValue(), binari(in, "hash")) : referencia.validate(context));
		valida(certificat, correcta ? null : "La signatura no correspon a les dades", in, out);
		if (correcta && in.containsKey("mode")) {
			xml.getDocumentElement().appendChild(xml.createElementNS(XMLSignature.XMLNS, "Object"))
					.appendChild(xml.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:CompleteCertificateRefs"))
					.setTextContent(text(sha256(certificat.getEncoded())));
			out.setProperty("novaSignatura", text(bytes(xml)));
			out.setProperty("ticket", UUID.randomUUID().toString());
			out.setProperty("validaFins", String.valueOf(certificat.getNotAfter().getTime()));
		}
	}

	static void signaPdf(Properties in, Properties out) throws Exception {
		try (PDDocument document = Loader.loadPDF(binari(in, "document"))) {
			PDSignature signatura = new PDSignature();
			signatura.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signatura.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			signatura.setLocation(in.getProperty("origenCDA"));
			document.addSignature(signatura, contingut -> {
				try {
					CMSSignedDataGenerator generador = new CMSSignedDataGenerator();
					generador.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", clau, certificat));
					generador.addCertificate(new JcaX509CertificateHolder(certificat));
					return generador.generate(new CMSProcessableByteArray(IOUtils.toByteArray(contingut)), false).getEncoded();
				} catch (Exception e) {
					throw new IOException(e);
				}
			});
			ByteArrayOutputStream signat = new ByteArrayOutputStream();
			document.saveIncremental(signat);
			out.setProperty("signatura", text(signat.toByteArray()));
		}
	}

	static void validaPdf(Properties in, Properties out) throws Exception {
		byte[] pdf = binari(in, "document");
		try (PDDocument document = Loader.loadPDF(pdf)) {
			PDSignature signatura = document.getLastSignatureDictionary();
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signatura.getSignedContent(pdf)), signatura.getContents());
			String rao = "La signatura no correspon al PDF";
			try {
				rao = cms.getSignerInfos().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificat)) ? null : rao;
			} catch (CMSException e) {
				rao += ": " + e.getMessage();
			}
			valida(certificat, rao, in, out);
		}
	}

	static void validaCertificat(Properties in, Properties out) throws Exception {
		valida((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(binari(in, "certificat"))), null, in, out);
	}

	static void valida(X509Certificate c, String rao, Properties in, Properties out) throws IOException {
		try {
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

	static Document document(byte[] xml) throws Exception {
		DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
		fabrica.setNamespaceAware(true);
		return xml == null ? fabrica.newDocumentBuilder().newDocument() : fabrica.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	static byte[] bytes(Document xml) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(xml), new StreamResult(out));
		return out.toByteArray();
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
