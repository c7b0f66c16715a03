/*
 * Runs the EJB bean end to end against an in-process HTTP server that imitates the PSA, the PSIS
 * and the OSB, with an in-memory H2 database. inicia starts the server on a free port, points the
 * service URLs at it through system properties and creates the bean. Tests that change system
 * properties restore them before they finish. Requests are built from XML fragments, wrapped in a
 * namespaced element and parsed as the given schema type. validacionsAsincrones walks the
 * pending-validation table through its P, E and R states.
 */
import static org.junit.Assert.*;

import cat.gencat.justicia.sig.xmlbeans.*;
import es.caltelix.sig.ejb.SIGServiceEJBBean;
import java.net.*;
import java.nio.file.*;
import java.sql.*;
import java.util.Base64;
import org.apache.xmlbeans.*;
import org.junit.*;

public class SIGServiceEJBBeanTest {

	/**
	 * Requests the NIF attribute, whose value nif() reads from the first dadesCertificat entry.
	 */
	static final String NIF = "<atribut>VinculatedNIFOrNIE</atribut>";
	static final byte[] DOC = "document".getBytes();
	static SIGServiceEJBBean bean;
	static String url;

	@BeforeClass
	public static void inicia() throws Exception {
		// Port 0 lets the system choose a free port, and the port actually used is read back from
		// the server address.
		url = "http://localhost:" + ServidorPsaPsis.inicia(0).getAddress().getPort();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database open between connections, so estats sees
		// the rows the bean wrote.
		System.setProperty("db.url", "jdbc:h2:mem:sig;DB_CLOSE_DELAY=-1");
		bean = Contenidor.crea();
		serveis(url);
	}

	static void serveis(String url) {
		System.setProperty("psa.url", url + "/psa");
		System.setProperty("psis.url", url + "/psis");
		System.setProperty("osb.url", url + "/osb");
	}

	static <T> T xml(SchemaType tipus, String contingut) throws XmlException {
		// Wraps the fragment in an element of the service namespace; Contenidor.llegeix parses it
		// as the given type, replacing the document element for types that are not document types.
		return (T) Contenidor.llegeix("<p xmlns='http://sig.justicia.gencat.cat'>" + contingut + "</p>", tipus);
	}

	static String e(String nom, byte[] valor) {
		return "<" + nom + ">" + Base64.getEncoder().encodeToString(valor) + "</" + nom + ">";
	}

	static String nif(ValidaResponse resposta) {
		// Gives "true value" with the first attribute's value, or "false reason"; for example,
		// "true 12345678Z".
		return resposta.getValid() + " " + (resposta.getValid() ? resposta.getDadesCertificatArray(0).getValor() : resposta.getRaoInvalid());
	}

	@Test
	public void versioIProxy() throws Exception {
		assertEquals("2.0.0", Contenidor.local(bean).getVersion());
		assertEquals("es.caltelix.sig.ejb.MyProxySelector", bean.testGetProxySelector());
		ProxySelector proxy = ProxySelector.getDefault();
		// The installed selector sends the external psis and psa hosts through an HTTP and SOCKS
		// proxy and connects to localhost directly.
		assertEquals("[HTTP @ /10.49.1.1:8080][SOCKS @ /10.49.1.1:8080][DIRECT]", "" + proxy.select(new URI("http://psis.example/x"))
				+ proxy.select(new URI("https://psa.example/x")) + proxy.select(new URI("http://localhost/x")));
		// A sign request with no document fails schema validation and returns code 1,
		// ERR_XML_INVALID.
		assertEquals(1, bean.signaPdf(xml(SignaPdfRequest.type, "")).getError().getCodi());
	}

	@Test
	public void pdf() throws Exception {
		byte[] signat = bean.signaPdf(xml(SignaPdfRequest.type, e("document", DOC))).getSignatura();
		assertEquals("true 12345678Z", nif(bean.validaSignaturaPdf(xml(ValidaRequest.type, e("document", signat) + NIF))));
		// The stub server appends a line of the form newline, %, origenCDA and a space, so the CDA
		// code appears in the signed output.
		assertTrue(new String(bean.signaPDFAtt(signat, "CDA-1")).contains("\n%CDA-1 "));
		// Index 5 lies inside the original 8-byte document, so changing it makes the hash stop
		// matching the appended signature.
		signat[5]++;
		assertTrue(nif(bean.validaSignaturaPdf(xml(ValidaRequest.type, e("document", signat)))).startsWith("false La signatura no correspon"));
	}

	@Test
	public void xades() throws Exception {
		byte[] signatura = bean.signaXades(xml(SignaXadesRequest.type, e("document", DOC))).getSignatura();
		// Requests an upgraded XADES-C signature; the first validation returns novaSignatura,
		// which is then validated in turn.
		String peticio = e("documentOriginal", DOC) + "<signaturaaRetornar>XADES-C</signaturaaRetornar>" + NIF;
		byte[] nova = bean.validaSignaturaXades(xml(ValidaXadesRequest.type, e("signatura", signatura) + peticio)).getNovaSignatura();
		assertEquals("true 12345678Z", nif(bean.validaSignaturaXades(xml(ValidaXadesRequest.type, e("signatura", nova) + peticio))));
		byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(DOC);
		// signaHash returns Base64 text, which is decoded before being sent as signatura; the
		// check below expects a new signature, ticket and validity date in the response.
		ValidaXadesResponse resposta = bean.validaSignaturaTramesaXades(
				xml(ValidaXadesSimpleRequest.type, e("signatura", Base64.getDecoder().decode(bean.signaHash(hash))) + e("hashDocument", hash)));
		assertTrue(resposta.getValid() && resposta.isSetNovaSignatura() && resposta.isSetTicket() && resposta.isSetValidaFins());
		assertEquals(0, bean.validaSignatura(Base64.getDecoder().decode(bean.signaDocument(DOC)), DOC).getSigValidaSignaturaRetorn().getCodiRetorn().intValue());
		// Passing the hash in place of the document makes the signature not match, which gives
		// code 3.
		assertEquals(3, bean.validaSignatura(signatura, hash).getSigValidaSignaturaRetorn().getCodiRetorn().intValue());
	}

	@Test
	public void certificats() throws Exception {
		// sig.cer must be issued by the key in stubs/sig.p12 for the stub server to report it as
		// valid.
		ValidaRequest peticio = xml(ValidaRequest.type, e("document", Files.readAllBytes(Paths.get("stubs/sig.cer"))) + NIF);
		assertEquals("true 12345678Z true 12345678Z", nif(bean.validaCertificat(peticio)) + " " + nif(bean.obteDniCertificatLlistaBlanca(peticio)));
		// A whitelist without the certificate's NIF turns the valid result invalid; the property
		// is cleared afterwards so the other tests see the configured list.
		System.setProperty("llistaBlanca", "00000000T");
		assertEquals("false El certificat no es a la llista blanca", nif(bean.obteDniCertificatLlistaBlanca(peticio)));
		System.clearProperty("llistaBlanca");
		// altre.cer fails the stub's issuer or date check, so the reason starts with "Certificat
		// no valid".
		assertTrue(nif(bean.validaCertificat(xml(ValidaRequest.type, e("document", Files.readAllBytes(Paths.get("stubs/altre.cer")))))).startsWith("false Certificat no valid"));
	}

	@Test
	public void serveisAturats() throws Exception {
		// Nothing is expected to listen on port 1, so every service call fails to connect.
		serveis("http://localhost:1");
		assertEquals("null", bean.signaDocument(DOC) + bean.signaHash(DOC) + bean.signaPDFAtt(DOC));
		// The XML operation reports the failed connection as code 2, ERR_SERVEI_EXTERN.
		assertEquals(2, bean.signaXades(xml(SignaXadesRequest.type, e("hash", DOC))).getError().getCodi());
		// With PSIS validation turned off for application SIG, the dummy answers apply: valid,
		// empty attribute values and the fixed ticket from Utils.
		System.setProperty("validaContraPSIS.SIG", "false");
		assertEquals("true ", nif(bean.validaCertificat(xml(ValidaRequest.type, e("document", DOC) + NIF))));
		assertEquals("SIG-SENSE-PSIS-TICKET", bean.validaSignaturaTramesaXades(xml(ValidaXadesSimpleRequest.type, e("signatura", DOC) + e("hashDocument", DOC))).getTicket());
		System.clearProperty("validaContraPSIS.SIG");
		// Restores the real server URLs for the other tests.
		serveis(url);
	}

	@Test
	public void validacionsAsincrones() throws Exception {
		String entrada = e("signatura", Base64.getDecoder().decode(bean.signaDocument(DOC))) + e("documentOriginal", DOC)
				+ "<modul>%s</modul><identificadorSolicitud>SOL</identificadorSolicitud>";
		for (String modul : new String[] { "M", "Z" }) {
			// Asynchronous requests are only stored, so each answer is the pending result: not
			// valid, with the reason "Validacio pendent".
			assertEquals("false Validacio pendent", nif(bean.validaSignaturaXadesAsinc(xml(ValidaXadesAsincronRequest.type, String.format(entrada, modul)))));
		}
		try (Connection bd = DriverManager.getConnection("jdbc:h2:mem:sig")) {
			// Each pair is the module letter followed by its state, ordered by module.
			assertEquals("MP,ZP", estats(bd));
			assertEquals(0, bean.tractarValidacionsPendents());
			// Only module M is forwarded and moves to E; module Z stays pending.
			assertEquals("ME,ZP", estats(bd));
			String resposta = "<RespostaValidatOSBRequest xmlns='http://sig.justicia.gencat.cat'><entrada>" + entrada + "</entrada>%s</RespostaValidatOSBRequest>";
			bean.responValidacioOSB(RespostaValidatOSBRequestDocument.Factory.parse(String.format(resposta, "M", "<verifyResponse>ok</verifyResponse>")));
			RespostaValidatOSBRequestDocument ko = RespostaValidatOSBRequestDocument.Factory.parse(String.format(resposta, "Z", "<excepcio>ko</excepcio>"));
			bean.responValidacioOSB(ko);
			// Both rows end in state R, and each keeps the answer's fragment as text; Z also
			// records the GENERIC error code from its excepcio answer.
			assertEquals("MR<xml-fragment>ok</xml-fragment>,ZRGENERIC<xml-fragment>ko</xml-fragment>", estats(bd));
			// Exclusive mode reserves the database for this connection, so the bean's later
			// database calls fail: processing reports 2, and recording a response throws.
			bd.createStatement().execute("SET EXCLUSIVE 1");
			assertEquals(2, bean.tractarValidacionsPendents());
			assertThrows(RuntimeException.class, () -> bean.responValidacioOSB(ko));
		}
	}

	static String estats(Connection bd) throws SQLException {
		// GROUP_CONCAT joins the module, state, error code and response of each row with commas;
		// null columns become empty strings.
		ResultSet rs = bd.createStatement().executeQuery("SELECT GROUP_CONCAT(MODUL || ESTAT || COALESCE(CODI_ERROR, '') || COALESCE(RESPOSTA, '') ORDER BY MODUL) FROM SIGTB_VALIDA_PEND");
		rs.next();
		return rs.getString(1);
	}
}
