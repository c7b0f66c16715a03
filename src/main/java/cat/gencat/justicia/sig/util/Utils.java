package cat.gencat.justicia.sig.util;

/** La signatura i el ticket fixos de la resposta sense PSIS. */
public final class Utils {

	public static byte[] getNovaSignatura() {
		return "SIG-SENSE-PSIS".getBytes();
	}

	public static String getTicket() {
		return "SIG-SENSE-PSIS-TICKET";
	}
}
