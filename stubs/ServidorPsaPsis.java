/*
 * Stand-in del PSA i del PSIS, servidors que aqui no es tenen: signa i valida de veritat amb stubs/sig.p12.
 * Tambe del bus (OSB): n'imprimeix el que rep. Cos i resposta en text de java.util.Properties.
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
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.*;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.*;
import org.w3c.dom.*;

public class ServidorPsaPsis {

	static final String XADES = "http://uri.etsi.org/01903/v1.3.2#", ATRIBUT = "urn:catcert:psis:certificateAttributes:VinculatedPerson";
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
			Properties in = new Properties(), out = new Properties();
			ByteArrayOutputStream cos = new ByteArrayOutputStream();
			int estat = 200;
			try {
				in.load(intercanvi.getRequestBody());
				tracta(intercanvi.getRequestURI().getPath(), in, out);
			} catch (Exception e) {
				estat = 500;
				out.setProperty("error", String.valueOf(e));
			}
			out.store(cos, null);
			intercanvi.sendResponseHeaders(estat, cos.size());
			intercanvi.getResponseBody().write(cos.toByteArray());
			intercanvi.close();
		});
		servidor.start();
		return servidor;
	}

	static void tracta(String cami, Properties in, Properties out) throws Exception {
		byte[] document = binari(in, "document");
		if (cami.equals("/psa/signaXades")) {
			out.setProperty("signatura", text(signaXades(document != null ? sha256(document) : binari(in, "hash"))));
		} else if (cami.equals("/psa/signaPdf")) {
			out.setProperty("signatura", text(signaPdf(document, in.getProperty("origenCDA"))));
		} else if (cami.equals("/psis/validaCertificat")) {
			valida(certificat(binari(in, "certificat")), null, in, out);
		} else if (cami.equals("/psis/validaXades")) {
			validaXades(document, in, out);
		} else if (cami.equals("/psis/validaPdf")) {
			validaPdf(document, in, out);
		} else if (cami.startsWith("/osb/")) {
			System.out.println("OSB " + cami + " rep: " + in);
		} else {
			throw new IllegalArgumentException(cami);
		}
	}

	/** XMLDSig amb el certificat i una referencia "document" que porta el resum SHA-256 de les dades. */
	static byte[] signaXades(byte[] resum) throws Exception {
		Document xml = document(null);
		KeyInfoFactory claus = FABRICA.getKeyInfoFactory();
		FABRICA.newXMLSignature(FABRICA.newSignedInfo(
				FABRICA.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				FABRICA.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
				Arrays.asList(FABRICA.newReference("document", FABRICA.newDigestMethod(DigestMethod.SHA256, null), null, null, null, resum))),
				claus.newKeyInfo(Arrays.asList(claus.newX509Data(Arrays.asList(certificat))))).sign(new DOMSignContext(clau, xml));
		return bytes(xml);
	}

	/** Valida amb la clau del servidor, contra el document o el resum; amb mode, hi afegeix les referencies XAdES-C. */
	static void validaXades(byte[] document, Properties in, Properties out) throws Exception {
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
					.appendChild(xml.createElementNS(XADES, "xades:CompleteCertificateRefs")).setTextContent(text(sha256(certificat.getEncoded())));
			out.setProperty("novaSignatura", text(bytes(xml)));
			out.setProperty("ticket", UUID.randomUUID().toString());
			out.setProperty("validaFins", String.valueOf(certificat.getNotAfter().getTime()));
		}
	}

	static byte[] signaPdf(byte[] pdf, String origenCDA) throws Exception {
		try (PDDocument document = Loader.loadPDF(pdf)) {
			PDSignature signatura = new PDSignature();
			signatura.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signatura.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			signatura.setSignDate(Calendar.getInstance());
			signatura.setLocation(origenCDA);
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
			return signat.toByteArray();
		}
	}

	static void validaPdf(byte[] pdf, Properties in, Properties out) throws Exception {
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

	/** Valid si no hi ha rao i el certificat l'ha emes aquest servidor i es dins les seves dates; i els atributs demanats. */
	static void valida(X509Certificate c, String rao, Properties in, Properties out) {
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
		X500Name subjecte = X500Name.getInstance(c.getSubjectX500Principal().getEncoded());
		for (String atribut : in.getProperty("atributs", "").split(",")) {
			String camp = atribut.equals(ATRIBUT + "Name") ? "GIVENNAME" : atribut.equals(ATRIBUT + "Surname") ? "SURNAME"
					: atribut.equals(ATRIBUT + "NIForNIE") ? "SERIALNUMBER" : null;
			if (camp != null) {
				out.setProperty(atribut, IETFUtils.valueToString(subjecte.getRDNs(BCStyle.INSTANCE.attrNameToOID(camp))[0].getFirst().getValue()));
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

	static X509Certificate certificat(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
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
