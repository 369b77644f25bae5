package eu.quasarel.esub.builder.iuclid.dto;

/**
 * What the IUCLID server tells about itself; unknown properties are ignored by the client.
 */
public class AboutInfo {

	/**
	 * Fields absent from the server's answer stay null.
	 */
	private String name;
	private String version;
	private String build;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getBuild() {
		return build;
	}

	public void setBuild(String build) {
		this.build = build;
	}
}
