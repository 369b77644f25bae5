package eu.quasarel.esub.builder.iuclid.dto;

/**
 * Health state reported by the IUCLID server; unknown properties are ignored by the client.
 */
public class HealthInfo {

	private String status;
	/**
	 * Counts are primitive, so a missing count reads as 0.
	 */
	private int documents;
	private int attachments;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getDocuments() {
		return documents;
	}

	public void setDocuments(int documents) {
		this.documents = documents;
	}

	public int getAttachments() {
		return attachments;
	}

	public void setAttachments(int attachments) {
		this.attachments = attachments;
	}
}
