/*
 * Pairs each outcome with the numeric code and text that are returned to callers;
 * SignaturaException copies both from the constant it is given, and the test checks codes 0 to 3
 * as listed here.
 */
package cat.gencat.justicia.sig.exceptions;

/** Codis i textos d'error del servei. */
public enum Validacio {
	OK(0, "Correcte"),
	ERR_XML_INVALID(1, "La peticio no compleix l'esquema"),
	ERR_SERVEI_EXTERN(2, "Error en la crida al PSA/PSIS"),
	ERR_SIGNATURA_INVALIDA(3, "Signatura no valida"),
	/**
	 * The code used for any exception that is not a SignaturaException.
	 */
	ERR_INESPERAT_SIG(99, "Error inesperat del SIG");

	private final int codiError;
	private final String descError;

	Validacio(int codiError, String descError) {
		this.codiError = codiError;
		this.descError = descError;
	}

	public int getCodiError() {
		return codiError;
	}

	public String getDescError() {
		return descError;
	}
}
