/*
 * Reports schema validation errors as a SignaturaException with code 1, whose detail is the
 * toString of the errors collection.
 */
package cat.gencat.justicia.sig.exceptions;

import java.util.Collection;

/** Peticio que no compleix l'esquema. */
public class InvalidXMLBeanException extends SignaturaException {

	private static final long serialVersionUID = 1L;

	public InvalidXMLBeanException(Collection<?> errors) {
		super(Validacio.ERR_XML_INVALID, errors.toString());
	}
}
