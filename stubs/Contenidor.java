/*
 * Stand-in del contenidor EJB: crea el bean i crida el metode que es demana (getVersion, per SIGServiceEJBLocal).
 */
import es.caltelix.sig.ejb.SIGServiceEJBBean;
import es.caltelix.sig.ejb.SIGServiceEJBLocal;
import java.lang.reflect.*;
import java.nio.file.*;
import java.util.Base64;
import org.apache.xmlbeans.*;

public class Contenidor {

	public static SIGServiceEJBBean crea() throws Exception {
		SIGServiceEJBBean bean = new SIGServiceEJBBean();
		// A real EJB container supplies a SessionContext here; this stub passes null.
		bean.setSessionContext(null);
		bean.ejbCreate();
		return bean;
	}

	public static SIGServiceEJBLocal local(SIGServiceEJBBean bean) {
		// Calls reach the bean directly by reflection, without the container services that a real
		// local interface passes through.
		return (SIGServiceEJBLocal) Proxy.newProxyInstance(Contenidor.class.getClassLoader(), new Class<?>[] { SIGServiceEJBLocal.class },
				(proxy, metode, args) -> SIGServiceEJBBean.class.getMethod(metode.getName(), metode.getParameterTypes()).invoke(bean, args));
	}

	public static XmlObject llegeix(String xml, SchemaType tipus) throws XmlException {
		XmlOptions opcions = new XmlOptions().setDocumentType(tipus);
		return XmlObject.Factory.parse(xml, tipus.isDocumentType() ? opcions : opcions.setLoadReplaceDocumentElement(null));
	}

	public static void main(String[] args) throws Exception {
		SIGServiceEJBBean bean = crea();
		Object resultat = args[0].equals("getVersion") ? local(bean).getVersion() : null;
		for (Method metode : SIGServiceEJBBean.class.getMethods()) {
			if (metode.getName().equals(args[0]) && metode.getParameterCount() == args.length - 1 && resultat == null) {
				Object[] parametres = new Object[args.length - 1];
				for (int i = 0; i < parametres.length; i++) {
					Class<?> tipus = metode.getParameterTypes()[i];
					byte[] fitxer = tipus == String.class ? null : Files.readAllBytes(Paths.get(args[i + 1]));
					parametres[i] = fitxer == null ? args[i + 1] : tipus == byte[].class ? fitxer : llegeix(new String(fitxer, "UTF-8"), (SchemaType) tipus.getField("type").get(null));
				}
				resultat = metode.invoke(bean, parametres);
			}
		}
		System.out.println(resultat instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) resultat) : resultat);
	}
}
