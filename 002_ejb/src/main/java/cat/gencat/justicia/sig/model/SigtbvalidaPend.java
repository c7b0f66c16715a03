package cat.gencat.justicia.sig.model;

/**
 * Una fila de SIGTB_VALIDA_PEND: una validacio asincrona d'un modul i la peticio al PSIS que la fa.
 */
public class SigtbvalidaPend {

	private final Id id;
	private final String peticio;

	public SigtbvalidaPend(String modul, String idPeticio, String peticio) {
		this.id = new Id(modul, idPeticio);
		this.peticio = peticio;
	}

	public Id getId() {
		return id;
	}

	public String getPeticio() {
		return peticio;
	}

	/** Clau de la fila. */
	public static class Id {

		private final String modul;
		private final String idPeticio;

		Id(String modul, String idPeticio) {
			this.modul = modul;
			this.idPeticio = idPeticio;
		}

		public String getModul() {
			return modul;
		}

		public String getIdPeticio() {
			return idPeticio;
		}
	}
}
