package net.gencat.justicia.logging.ejb;

/** Base dels EJB de sessio sense estat. */
public abstract class AbstractStatelessSessionBean extends org.springframework.ejb.support.AbstractStatelessSessionBean {

	private static final long serialVersionUID = 1L;
}
