package cat.gencat.justicia.sig.exceptions;

/** Error de signatura o de validacio, amb el seu codi de {@link Validacio}. */
public class SignaturaException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int codiError;

	public SignaturaException(Validacio validacio, String detall) {
		super(validacio.getDescError() + ": " + detall);
		this.codiError = validacio.getCodiError();
	}

	public int getCodiError() {
		return codiError;
	}

	public String getDescError() {
		return getMessage();
	}
}
