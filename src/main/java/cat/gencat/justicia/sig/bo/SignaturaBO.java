/*
 * Sends signing and validation requests to external HTTP services and tracks asynchronous
 * validations in the SIGTB_VALIDA_PEND table. Each synchronous call builds a Properties request
 * with peticio, with byte values Base64-encoded. crida posts it to the base URL named by a
 * parameter (psa.url, psis.url or osb.url) plus a path, and reads a Properties response. signa
 * decodes the returned signature, and valida maps the response into a RetornValidacio.
 * Asynchronous rows are inserted in state P, set to E once forwarded, and set to R when a response
 * is recorded. The dummy variants answer valid without a network call.
 */
package cat.gencat.justicia.sig.bo;

import cat.gencat.justicia.sig.dto.RetornValidacio;
import cat.gencat.justicia.sig.exceptions.SignaturaException;
import cat.gencat.justicia.sig.exceptions.Validacio;
import cat.gencat.justicia.sig.model.SigtbvalidaPend;
import cat.gencat.justicia.sig.util.Constants;
import cat.gencat.justicia.sig.util.Utils;
import cat.gencat.justicia.sig.xmlbeans.ValidaXadesAsincronRequest;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.*;

import javax.sql.DataSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.xmlbeans.XmlObject;
import org.springframework.jdbc.core.JdbcTemplate;

/** Signa al PSA i valida al PSIS per HTTP POST, amb text de java.util.Properties. */
public class SignaturaBO {

	private ParametresBO parametresBO;
	private JdbcTemplate jdbcTemplate;

	public void setParametresBO(ParametresBO parametresBO) {
		this.parametresBO = parametresBO;
	}

	public void setDataSource(DataSource dataSource) {
		// Only the asynchronous methods use the database; the synchronous calls need only
		// parametresBO.
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	public byte[] senseTxSignaPDFAtt(byte[] document, String origenCDA) throws SignaturaException {
		// A null origenCDA is left out of the request by peticio.
		return signa("/signaPdf", peticio("document", document, "origenCDA", origenCDA));
	}

	public byte[] senseTxSignaDocument(byte[] document) throws SignaturaException {
		return signa("/signaXades", peticio("document", document));
	}

	public byte[] senseTxSignaHashXadesT(byte[] hash) throws SignaturaException {
		// Shares the /signaXades path with whole-document signing; only the request key differs,
		// hash instead of document.
		return signa("/signaXades", peticio("hash", hash));
	}

	private byte[] signa(String cami, Properties peticio) throws SignaturaException {
		// The service returns the signature Base64-encoded under the key signatura, and the
		// decoded bytes are returned as they are.
		return Base64.decodeBase64(crida("psa.url", cami, peticio).getProperty("signatura"));
	}

	public RetornValidacio senseTxValidaCertificat(byte[] certificat, List<String> atributs) throws SignaturaException {
		// The requested attributes travel as one comma-joined string, so atributs must not be
		// null.
		return valida("/validaCertificat", peticio("certificat", certificat, "atributs", String.join(",", atributs)));
	}

	public RetornValidacio senseTxObteDniCertificat(byte[] certificat, List<String> atributs) throws SignaturaException {
		RetornValidacio ret = senseTxValidaCertificat(certificat, atributs);
		// A valid result passes only if its NIF attribute is one of the comma-separated
		// llistaBlanca values. For example, llistaBlanca=00000000T rejects NIF 12345678Z. A
		// missing NIF attribute gives null, which is never in the list. Clearing the attributes
		// means a rejected certificate returns no personal data. An invalid result is returned
		// unchanged.
		if (ret.valid && !Arrays.asList(parametresBO.obtenirParametre("llistaBlanca").split(",")).contains(ret.atributs.get(Constants.ATRIBUT_NIF))) {
			ret.valid = false;
			ret.raoInvalid = "El certificat no es a la llista blanca";
			ret.atributs.clear();
		}
		return ret;
	}

	public RetornValidacio senseTxValidaCertificatDummy(byte[] certificat, List<String> atributs) {
		// Answers valid, with each requested attribute present but empty, without contacting the
		// PSIS; a null mode means no new signature or ticket is added.
		return dummy(atributs, null);
	}

	public RetornValidacio senseTxValidaSignaturaPdf(byte[] pdf, List<String> atributs) throws SignaturaException {
		return valida("/validaPdf", peticio("document", pdf, "atributs", String.join(",", atributs)));
	}

	public RetornValidacio senseTxValidaSignaturaXades(byte[] signatura, byte[] document, byte[] hash, List<String> atributs,
			String mode, String encoding) throws SignaturaException {
		// Null signatura, document, hash or mode values are left out of the request, so a caller
		// passes only the pieces it has.
		return valida("/validaXades", peticio("signatura", signatura, "document", document, "hash", hash, "atributs", String.join(",", atributs), "mode", mode));
	}

	public RetornValidacio senseTxValidaSignaturaXadesDummy(byte[] signatura, byte[] document, byte[] hash, List<String> atributs,
			String mode, String encoding) {
		// A non-null mode makes dummy add the fixed new signature and ticket from Utils.
		return dummy(atributs, mode);
	}

	public RetornValidacio senseTxEsValidaSignaturaXades(byte[] signatura, byte[] dades) throws SignaturaException {
		// Sends dades as the document, with no hash, no mode and an empty attribute list.
		return senseTxValidaSignaturaXades(signatura, dades, null, Collections.<String>emptyList(), null, null);
	}

	public RetornValidacio senseTxEsValidaSignaturaXadesDummy(byte[] signatura, byte[] dades) {
		return dummy(Collections.<String>emptyList(), null);
	}

	public RetornValidacio senseTxValidaSignaturaXadesAsinc(String modul, String idPeticio, byte[] signatura, byte[] document,
			byte[] hash, List<String> atributs, String mode, String encoding) throws IOException {
		StringWriter peticio = new StringWriter();
		// modul and idPeticio are stored inside the request text, so senseTxTractaValidacioPendent
		// can reload it and post it unchanged.
		peticio("signatura", signatura, "document", document, "hash", hash, "atributs", String.join(",", atributs), "mode", mode,
				"modul", modul, "idPeticio", idPeticio).store(peticio, null);
		// The row starts in state P, which is the only state obtenirPendentsValidacio selects.
		jdbcTemplate.update("INSERT INTO SIGTB_VALIDA_PEND (MODUL, ID_PETICIO, PETICIO, ESTAT) VALUES (?, ?, ?, 'P')", modul, idPeticio, peticio.toString());
		RetornValidacio ret = new RetornValidacio();
		// valid stays false and no attributes are set; only the reason tells the caller that the
		// result is pending.
		ret.raoInvalid = "Validacio pendent";
		return ret;
	}

	public List<SigtbvalidaPend> obtenirPendentsValidacio() {
		// Rows already forwarded (E) or answered (R) are not returned again.
		return jdbcTemplate.query("SELECT MODUL, ID_PETICIO, PETICIO FROM SIGTB_VALIDA_PEND WHERE ESTAT = 'P'",
				(rs, fila) -> new SigtbvalidaPend(rs.getString(1), rs.getString(2), rs.getString(3)));
	}

	public void senseTxTractaValidacioPendent(SigtbvalidaPend pendent, String operacio) throws IOException, SignaturaException {
		Properties peticio = new Properties();
		// Reloads the stored request text, so the OSB receives the same keys, including modul and
		// idPeticio.
		peticio.load(new StringReader(pendent.getPeticio()));
		// The response body is discarded. The row is marked E only if this call did not throw, so
		// a failed call leaves it in P for the next run.
		crida("osb.url", "/" + operacio, peticio);
		jdbcTemplate.update("UPDATE SIGTB_VALIDA_PEND SET ESTAT = 'E' WHERE MODUL = ? AND ID_PETICIO = ?", pendent.getId().getModul(), pendent.getId().getIdPeticio());
	}

	public void senseTxProcessaRespostaValidaOSBAsinc(ValidaXadesAsincronRequest entrada, XmlObject resposta) {
		// A successful response is recorded through the error variant with a null error code.
		senseTxProcessaRespostaValidaOSBAsincError(entrada, null, resposta);
	}

	public void senseTxProcessaRespostaValidaOSBAsincError(ValidaXadesAsincronRequest entrada, String codiError, XmlObject resposta) {
		// Sets state R whatever state the row was in, storing the response XML text and error
		// code; the modul and identificadorSolicitud of the original request select the row.
		jdbcTemplate.update("UPDATE SIGTB_VALIDA_PEND SET ESTAT = 'R', RESPOSTA = ?, CODI_ERROR = ? WHERE MODUL = ? AND ID_PETICIO = ?",
				resposta.xmlText(), codiError, entrada.getModul(), entrada.getIdentificadorSolicitud());
	}

	private static Properties peticio(Object... nomsValors) {
		Properties peticio = new Properties();
		// Arguments alternate name and value. Byte arrays become Base64 text, other values must be
		// Strings, and null values are skipped. For example, peticio("hash", null, "mode", "T")
		// gives only mode=T.
		for (int i = 0; i < nomsValors.length; i += 2) {
			Object valor = nomsValors[i + 1];
			if (valor != null) {
				peticio.setProperty((String) nomsValors[i], valor instanceof byte[] ? Base64.encodeBase64String((byte[]) valor) : (String) valor);
			}
		}
		return peticio;
	}

	private RetornValidacio valida(String cami, Properties peticio) throws SignaturaException {
		Properties resposta = crida("psis.url", cami, peticio);
		RetornValidacio ret = new RetornValidacio();
		// A missing valid key, or any value other than true, counts as invalid.
		ret.valid = Boolean.parseBoolean(resposta.getProperty("valid"));
		ret.raoInvalid = resposta.getProperty("raoInvalid");
		// Copies only keys starting with PREFIX_ATRIBUT and keeps their full prefixed names, which
		// SIGEJBHelper strips off when filling responses.
		for (String nom : resposta.stringPropertyNames()) {
			if (nom.startsWith(Constants.PREFIX_ATRIBUT)) {
				ret.atributs.put(nom, resposta.getProperty(nom));
			}
		}
		ret.novaSignatura = Base64.decodeBase64(resposta.getProperty("novaSignatura"));
		ret.ticket = resposta.getProperty("ticket");
		// validaFins is sent as milliseconds since the epoch; when the key is absent the field
		// stays null.
		if (resposta.containsKey("validaFins")) {
			ret.validaFins = Calendar.getInstance();
			ret.validaFins.setTimeInMillis(Long.parseLong(resposta.getProperty("validaFins")));
		}
		return ret;
	}

	private static RetornValidacio dummy(List<String> atributs, String mode) {
		RetornValidacio ret = new RetornValidacio();
		ret.valid = true;
		for (String atribut : atributs) {
			ret.atributs.put(atribut, "");
		}
		if (mode != null) {
			// Utils supplies fixed bytes for the new signature and a fixed ticket text.
			ret.novaSignatura = Utils.getNovaSignatura();
			ret.ticket = Utils.getTicket();
		}
		return ret;
	}

	private Properties crida(String servei, String cami, Properties peticio) throws SignaturaException {
		String url = parametresBO.obtenirParametre(servei) + cami;
		try {
			HttpURLConnection connexio = (HttpURLConnection) new URL(url).openConnection();
			// Writing to the output stream makes HttpURLConnection send a POST, with the stored
			// Properties text as its body.
			connexio.setDoOutput(true);
			peticio.store(connexio.getOutputStream(), null);
			Properties resposta = new Properties();
			// Reading the input stream completes the exchange; an HTTP error status makes
			// getInputStream throw IOException.
			resposta.load(connexio.getInputStream());
			return resposta;
		} catch (IOException e) {
			// Any I/O failure, such as a refused connection or an error status, becomes
			// ERR_SERVEI_EXTERN (code 2), with the URL in the message.
			throw new SignaturaException(Validacio.ERR_SERVEI_EXTERN, url + ": " + e);
		}
	}
}
