package cat.gencat.justicia.sig.model;

/** Una fila de SIGTB_VALIDA_PEND. */
public class SigtbvalidaPend {

	private Id id;

	public Id getId() {
		return id;
	}

	public static class Id {

		private String modul;
		private String idPeticio;

		public String getModul() {
			return modul;
		}

		public String getIdPeticio() {
			return idPeticio;
		}
	}
}
