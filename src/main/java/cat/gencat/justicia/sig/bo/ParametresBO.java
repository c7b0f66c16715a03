/*
 * Reads configuration values for the signing code, where a JVM system property of the same name
 * wins over the loaded Properties, and the typed helpers parse flags and call maps from those
 * values. setParametres must be called before any lookup.
 */
package cat.gencat.justicia.sig.bo;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** Parametres de sig.properties, on mana una propietat de sistema del mateix nom. */
public class ParametresBO {

	private Properties parametres;

	public void setParametres(Properties parametres) {
		this.parametres = parametres;
	}

	public String obtenirParametre(String nom) {
		// The file value is looked up first and passed as the default, so parametres must be set
		// even when the system property exists; a name missing from both gives null.
		return System.getProperty(nom, parametres.getProperty(nom));
	}

	public boolean obtenirValidaContraPSIS(String aplicacio) {
		// Any value other than true (case ignored), including a missing one, gives false.
		return Boolean.parseBoolean(obtenirParametre("validaContraPSIS." + aplicacio));
	}

	public Map<String, String> obtenirMapaCridesOsb() {
		Map<String, String> mapa = new HashMap<String, String>();
		// Entries are comma-separated name=value pairs. For example, "a=x=y,b" gives a→"x=y" and
		// b→"b", because a missing '=' makes indexOf -1 and substring(0) returns the whole entry.
		for (String crida : obtenirParametre("osb.crides").split(",")) {
			mapa.put(crida.split("=")[0], crida.substring(crida.indexOf('=') + 1));
		}
		return mapa;
	}
}
