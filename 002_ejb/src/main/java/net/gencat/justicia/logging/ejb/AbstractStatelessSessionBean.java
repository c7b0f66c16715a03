package net.gencat.justicia.logging.ejb;

/**
 * Base dels EJB de sessio sense estat: el context Spring el carrega la classe de Spring.
 */
public abstract class AbstractStatelessSessionBean extends org.springframework.ejb.support.AbstractStatelessSessionBean {

	private static final long serialVersionUID = 1L;
}
