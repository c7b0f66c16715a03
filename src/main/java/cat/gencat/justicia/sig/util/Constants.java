/*
 * Shared constants. PREFIX_ATRIBUT marks the attribute keys in PSIS responses, and ATRIBUT_NIF is
 * the full key that is checked against the whitelist.
 */
package cat.gencat.justicia.sig.util;

/** Constants de l'aplicacio. */
public final class Constants {

	public static final String APLICACIO_VERSIO = "2.0.0";

	public static final String PREFIX_ATRIBUT = "urn:catcert:psis:certificateAttributes:";

	public static final String ATRIBUT_NIF = PREFIX_ATRIBUT + "VinculatedPersonNIForNIE";
}
