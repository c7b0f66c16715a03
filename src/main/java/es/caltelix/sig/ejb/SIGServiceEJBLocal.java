/*
 * Declares the EJB 2.x local interface that lets same-JVM callers read a version string.
 */
package es.caltelix.sig.ejb;

import javax.ejb.EJBLocalObject;

public interface SIGServiceEJBLocal extends EJBLocalObject {
	public String getVersion();
}
