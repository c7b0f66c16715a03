/*
 * Holds one SIGTB_VALIDA_PEND row as read by obtenirPendentsValidacio: the key pair modul and
 * idPeticio in Id, and the stored request text. There are no setters, so values come only from the
 * constructor.
 */
package cat.gencat.justicia.sig.model;

/** Una fila de SIGTB_VALIDA_PEND. */
public class SigtbvalidaPend {

	private Id id = new Id();
	private String peticio;

	public SigtbvalidaPend(String modul, String idPeticio, String peticio) {
		id.modul = modul;
		id.idPeticio = idPeticio;
		this.peticio = peticio;
	}

	public Id getId() {
		return id;
	}

	public String getPeticio() {
		return peticio;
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
