package cat.gencat.justicia.sig.util;

/**
 * Constants de l'aplicacio.
 */
public final class Constants {

	public static final String APLICACIO_VERSIO = "2.0.0";

	/** Prefix dels noms d'atribut de certificat del PSIS. */
	public static final String PREFIX_ATRIBUT = "urn:catcert:psis:certificateAttributes:";

	public static final String ATRIBUT_NIF = PREFIX_ATRIBUT + "VinculatedPersonNIForNIE";

	private Constants() {
	}
}
