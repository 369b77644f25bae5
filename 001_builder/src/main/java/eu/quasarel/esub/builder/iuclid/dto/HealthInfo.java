package eu.quasarel.esub.builder.iuclid.dto;

/**
 * Health state reported by the IUCLID server; unknown properties are ignored by the client.
 */
public class HealthInfo {

	private String status;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
