/*
 * Converts between the web-service XMLBeans and the data the BO classes use. Attribute enums in
 * requests become prefixed PSIS attribute names. A RetornValidacio fills the response beans.
 * ATRIBUTS is the table shared by both directions, with enum value n mapping to entry n-1.
 * Exceptions become an ErrorType carrying a Validacio code and text.
 */
package cat.gencat.justicia.sig.ejb.helper;

import cat.gencat.justicia.sig.dto.RetornValidacio;
import cat.gencat.justicia.sig.exceptions.SignaturaException;
import cat.gencat.justicia.sig.exceptions.Validacio;
import cat.gencat.justicia.sig.util.Constants;
import cat.gencat.justicia.sig.xmlbeans.*;

import java.math.BigInteger;
import java.util.*;

import org.apache.xmlbeans.XmlObject;

/** Conversions entre els XMLBeans del servei i els DTO dels BO. */
public final class SIGEJBHelper {

	/**
	 * The order is significant: position plus one is the AtributCertificatType integer, both in
	 * atributs and in ompleValidaResponse.
	 */
	private static final List<String> ATRIBUTS = Arrays.asList("VinculatedPersonName", "VinculatedPersonSurname",
			"VinculatedPersonNIForNIE");

	public static ErrorType tratarException(Exception e, XmlObject peticio) {
		// Exceptions other than SignaturaException are reported as ERR_INESPERAT_SIG (code 99),
		// with their toString as the detail.
		SignaturaException excepcio = e instanceof SignaturaException ? (SignaturaException) e
				: new SignaturaException(Validacio.ERR_INESPERAT_SIG, String.valueOf(e));
		ErrorType error = ErrorType.Factory.newInstance();
		error.setCodi(excepcio.getCodiError());
		error.setDescripcio(excepcio.getDescError());
		return error;
	}

	public static List<String> validaRequest2DTO(ValidaRequest inParam) {
		return atributs(inParam.getAtributArray());
	}

	public static List<String> validaRequestDni2DTO(ValidaRequest inParam) {
		// Ignores the request's attributes and asks only for the NIF, which
		// senseTxObteDniCertificat compares against llistaBlanca.
		return Collections.singletonList(Constants.ATRIBUT_NIF);
	}

	public static List<String> validaXadesRequest2DTO(ValidaXadesRequest inParam) {
		return atributs(inParam.getAtributArray());
	}

	public static List<String> validaXadesAsincronRequest2DTO(ValidaXadesAsincronRequest inParam) {
		// The asynchronous request type is passed as a ValidaXadesRequest, so its attributes are
		// read in the same way.
		return validaXadesRequest2DTO(inParam);
	}

	private static List<String> atributs(AtributCertificatType.Enum[] atributs) {
		List<String> noms = new ArrayList<String>();
		for (AtributCertificatType.Enum atribut : atributs) {
			// For example, enum value 3 picks entry 2 and gives PREFIX_ATRIBUT +
			// "VinculatedPersonNIForNIE", which equals Constants.ATRIBUT_NIF.
			noms.add(Constants.PREFIX_ATRIBUT + ATRIBUTS.get(atribut.intValue() - 1));
		}
		return noms;
	}

	public static void ompleValidaResponse(ValidaResponse out, RetornValidacio result) {
		out.setValid(result.valid);
		// raoInvalid is set in the response only when the result carries one.
		if (result.raoInvalid != null) {
			out.setRaoInvalid(result.raoInvalid);
		}
		for (Map.Entry<String, String> atribut : result.atributs.entrySet()) {
			DadaCertificatType dada = out.addNewDadesCertificat();
			// Strips the prefix and finds the name's position in ATRIBUTS. For example, the NIF
			// key is at index 2, so the enum value is 3.
			dada.setAtribut(AtributCertificatType.Enum.forInt(ATRIBUTS.indexOf(atribut.getKey().substring(Constants.PREFIX_ATRIBUT.length())) + 1));
			dada.setValor(atribut.getValue());
		}
	}

	public static ValidaXadesResponse validaXadesRequest2Xmlbean(RetornValidacio result, String signaturaARetornar) {
		return ompleValidaXadesResponse(ValidaXadesResponse.Factory.newInstance(), result, signaturaARetornar);
	}

	public static ValidaXadesAsincronResponse validaXadesAsincronRequest2Xmlbean(RetornValidacio result, String signaturaARetornar) {
		return ompleValidaXadesResponse(ValidaXadesAsincronResponse.Factory.newInstance(), result, signaturaARetornar);
	}

	private static <T extends ValidaXadesResponse> T ompleValidaXadesResponse(T out, RetornValidacio result, String signaturaARetornar) {
		ompleValidaResponse(out, result);
		// The new signature is returned only when the caller asked for one through
		// signaturaARetornar and the service produced one.
		if (signaturaARetornar != null && result.novaSignatura != null) {
			out.setNovaSignatura(result.novaSignatura);
		}
		if (result.ticket != null) {
			out.setTicket(result.ticket);
		}
		if (result.validaFins != null) {
			out.setValidaFins(result.validaFins);
		}
		return out;
	}

	public static void ompleSigValida(SigValidaSignaturaRetornDocument.SigValidaSignaturaRetorn out, RetornValidacio result) {
		// Reduces the result to code 0 or 3; an invalid result's description adds the service's
		// reason after "Signatura no valida: ".
		Validacio validacio = result.valid ? Validacio.OK : Validacio.ERR_SIGNATURA_INVALIDA;
		out.setCodiRetorn(BigInteger.valueOf(validacio.getCodiError()));
		out.setDescRetorn(result.valid ? validacio.getDescError() : validacio.getDescError() + ": " + result.raoInvalid);
	}
}
