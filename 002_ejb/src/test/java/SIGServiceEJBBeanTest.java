import static org.junit.Assert.*;

import cat.gencat.justicia.sig.xmlbeans.*;
import es.caltelix.sig.ejb.SIGServiceEJBBean;
import java.io.ByteArrayOutputStream;
import java.net.*;
import java.nio.file.*;
import java.sql.*;
import java.util.Base64;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.*;
import org.apache.xmlbeans.*;
import org.junit.*;

/** Les feines del bean engegat pel stand-in del contenidor, contra el stand-in del PSA, el PSIS i el bus. */
public class SIGServiceEJBBeanTest {

	static final String NIF = "<atribut>VinculatedNIFOrNIE</atribut>", ASINC = "<modul>%s</modul><identificadorSolicitud>X</identificadorSolicitud>";
	static final byte[] DOC = "document".getBytes(), ALTRE = "altre".getBytes();
	static SIGServiceEJBBean bean;
	static String url;

	@BeforeClass
	public static void inicia() throws Exception {
		url = "http://localhost:" + ServidorPsaPsis.inicia(0).getAddress().getPort();
		System.setProperty("osb.url", url + "/osb");
		System.setProperty("db.url", "jdbc:h2:mem:sig;DB_CLOSE_DELAY=-1");
		bean = Contenidor.crea();
	}

	@Before
	public void serveis() {
		System.setProperty("psa.url", url + "/psa");
		System.setProperty("psis.url", url + "/psis");
		System.clearProperty("validaContraPSIS.SIG");
	}

	@SuppressWarnings("unchecked")
	static <T> T xml(SchemaType tipus, String contingut) throws XmlException {
		return (T) Contenidor.llegeix("<p xmlns='http://sig.justicia.gencat.cat'>" + contingut + "</p>", tipus);
	}

	static String e(String nom, byte[] valor) {
		return "<" + nom + ">" + Base64.getEncoder().encodeToString(valor) + "</" + nom + ">";
	}

	static String nif(ValidaResponse resposta) {
		return resposta.getValid() + " " + resposta.getDadesCertificatArray(0).getValor();
	}

	@Test
	public void versioIProxy() throws Exception {
		assertEquals("2.0.0", Contenidor.local(bean).getVersion());
		assertEquals("es.caltelix.sig.ejb.MyProxySelector", bean.testGetProxySelector());
		assertEquals("[HTTP @ /10.49.1.1:8080][SOCKS @ /10.49.1.1:8080][DIRECT]", "" + ProxySelector.getDefault().select(new URI("http://psis.example/x"))
				+ ProxySelector.getDefault().select(new URI("https://psa.example/x")) + ProxySelector.getDefault().select(new URI("http://localhost/x")));
	}

	@Test
	public void signaturaPdf() throws Exception {
		assertEquals(1, bean.signaPdf(xml(SignaPdfRequest.type, "")).getError().getCodi());
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		PDDocument document = new PDDocument();
		document.addPage(new PDPage());
		document.save(pdf);
		byte[] signat = bean.signaPdf(xml(SignaPdfRequest.type, e("document", pdf.toByteArray()))).getSignatura();
		assertEquals("true 12345678Z", nif(bean.validaSignaturaPdf(xml(ValidaRequest.type, e("document", signat) + NIF))));
		assertEquals("CDA-1", Loader.loadPDF(bean.signaPDFAtt(signat, "CDA-1")).getLastSignatureDictionary().getLocation());
		signat[5]++;
		assertFalse(bean.validaSignaturaPdf(xml(ValidaRequest.type, e("document", signat))).getValid());
	}

	@Test
	public void signaturaXades() throws Exception {
		byte[] signatura = bean.signaXades(xml(SignaXadesRequest.type, e("document", DOC))).getSignatura();
		ValidaXadesResponse resposta = bean.validaSignaturaXades(xml(ValidaXadesRequest.type, e("signatura", signatura) + e("documentOriginal", DOC)
				+ "<signaturaaRetornar>XADES-C</signaturaaRetornar>" + NIF));
		assertEquals("true 12345678Z", nif(resposta));
		assertTrue(bean.validaSignaturaXades(xml(ValidaXadesRequest.type, e("signatura", resposta.getNovaSignatura()) + e("documentOriginal", DOC))).getValid());
		assertFalse(bean.validaSignaturaXades(xml(ValidaXadesRequest.type, e("signatura", signatura) + e("documentOriginal", ALTRE))).getValid());
		byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(DOC);
		signatura = bean.signaXades(xml(SignaXadesRequest.type, e("hash", hash))).getSignatura();
		resposta = bean.validaSignaturaTramesaXades(xml(ValidaXadesSimpleRequest.type, e("signatura", signatura) + e("hashDocument", hash)));
		assertTrue(resposta.getValid() && resposta.isSetNovaSignatura() && resposta.isSetTicket() && resposta.isSetValidaFins());
		assertEquals(0, bean.validaSignatura(Base64.getDecoder().decode(bean.signaHash(hash)), DOC).getSigValidaSignaturaRetorn().getCodiRetorn().intValue());
		assertEquals(3, bean.validaSignatura(Base64.getDecoder().decode(bean.signaDocument(DOC)), ALTRE).getSigValidaSignaturaRetorn().getCodiRetorn().intValue());
	}

	@Test
	public void certificats() throws Exception {
		ValidaRequest peticio = xml(ValidaRequest.type, e("document", Files.readAllBytes(Paths.get("stubs/sig.cer"))) + NIF);
		assertEquals("true 12345678Z 12345678Z", nif(bean.validaCertificat(peticio)) + " " + bean.obteDniCertificatLlistaBlanca(peticio).getDadesCertificatArray(0).getValor());
		System.setProperty("llistaBlanca", "00000000T");
		assertEquals("El certificat no es a la llista blanca", bean.obteDniCertificatLlistaBlanca(peticio).getRaoInvalid());
		System.clearProperty("llistaBlanca");
		for (String certificat : new String[] { "stubs/altre.cer", "stubs/caducat.cer" }) {
			peticio = xml(ValidaRequest.type, e("document", Files.readAllBytes(Paths.get(certificat))));
			assertTrue(bean.validaCertificat(peticio).getRaoInvalid().startsWith("Certificat no valid"));
		}
	}

	@Test
	public void serveisAturats() throws Exception {
		System.setProperty("psa.url", "http://localhost:1");
		System.setProperty("psis.url", "http://localhost:1");
		assertEquals("null", bean.signaDocument(DOC) + bean.signaHash(DOC) + bean.signaPDFAtt(DOC));
		assertEquals(2, bean.signaXades(xml(SignaXadesRequest.type, e("hash", DOC))).getError().getCodi());
		System.setProperty("validaContraPSIS.SIG", "false");
		assertEquals("true ", nif(bean.obteDniCertificatLlistaBlanca(xml(ValidaRequest.type, e("document", DOC)))));
		assertEquals("SIG-SENSE-PSIS-TICKET", bean.validaSignaturaTramesaXades(xml(ValidaXadesSimpleRequest.type, e("signatura", DOC) + e("hashDocument", DOC))).getTicket());
		assertTrue(bean.validaSignaturaXadesAsinc(xml(ValidaXadesAsincronRequest.type, e("signatura", DOC) + String.format(ASINC, "S"))).getValid());
	}

	@Test
	public void validacionsAsincrones() throws Exception {
		byte[] signatura = Base64.getDecoder().decode(bean.signaDocument(DOC));
		for (String modul : new String[] { "M", "Z" }) {
			bean.validaSignaturaXadesAsinc(xml(ValidaXadesAsincronRequest.type, e("signatura", signatura) + e("documentOriginal", DOC) + String.format(ASINC, modul)));
		}
		try (Connection bd = DriverManager.getConnection("jdbc:h2:mem:sig")) {
			String estats = "SELECT GROUP_CONCAT(MODUL || ESTAT || COALESCE(CODI_ERROR, '') || COALESCE(RESPOSTA, '') ORDER BY MODUL) FROM SIGTB_VALIDA_PEND WHERE ID_PETICIO = 'X'";
			assertEquals(0, bean.tractarValidacionsPendents());
			assertEquals("ME,ZP", valor(bd, estats));
			String resposta = "<RespostaValidatOSBRequest xmlns='http://sig.justicia.gencat.cat'><entrada><signatura>AA==</signatura>" + ASINC + "</entrada>%s</RespostaValidatOSBRequest>";
			bean.responValidacioOSB(RespostaValidatOSBRequestDocument.Factory.parse(String.format(resposta, "M", "<verifyResponse>valida</verifyResponse>")));
			bean.responValidacioOSB(RespostaValidatOSBRequestDocument.Factory.parse(String.format(resposta, "Z", "<excepcio>caigut</excepcio>")));
			assertEquals("MR<xml-fragment>valida</xml-fragment>,ZRGENERICcaigut", valor(bd, estats));
			bd.createStatement().execute("SET EXCLUSIVE 1");
			assertEquals(2, bean.tractarValidacionsPendents());
		}
	}

	static String valor(Connection bd, String sql) throws SQLException {
		ResultSet rs = bd.createStatement().executeQuery(sql);
		rs.next();
		return rs.getString(1);
	}
}
