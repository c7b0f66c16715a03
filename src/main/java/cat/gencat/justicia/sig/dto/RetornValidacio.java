package cat.gencat.justicia.sig.dto;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/** Resultat d'una validacio; els atributs, per nom d'atribut del PSIS. */
public class RetornValidacio {

	public boolean valid;
	public String raoInvalid;
	public final Map<String, String> atributs = new LinkedHashMap<String, String>();
	public byte[] novaSignatura;
	public String ticket;
	public Calendar validaFins;
}
