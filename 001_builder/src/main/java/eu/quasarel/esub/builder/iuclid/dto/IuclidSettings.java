package eu.quasarel.esub.builder.iuclid.dto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Connection settings of the IUCLID server: base URL and the value of the Authorization header.
 */
public class IuclidSettings {

	/**
	 * A IUCLID server on this machine with its default user (the stand-in of stubs/iuclid listens there).
	 */
	private static final String DEFAULT_URL = "http://localhost:8280";
	private static final String DEFAULT_USER = "SuperUser";
	private static final String DEFAULT_PASSWORD = "root";

	private String url;
	private String authorization = "";

	/**
	 * Returns a new instance on every call, so callers may change it without affecting others.
	 */
	public static IuclidSettings getDefault() {
		IuclidSettings settings = new IuclidSettings();
		settings.setUrl(DEFAULT_URL);
		// HTTP Basic scheme: user and password joined by a colon, UTF-8 encoded, then Base64.
		settings.setAuthorization("Basic " + Base64.getEncoder().encodeToString((DEFAULT_USER + ":" + DEFAULT_PASSWORD).getBytes(StandardCharsets.UTF_8)));
		return settings;
	}

	/**
	 * Null on a new instance; only getDefault sets it.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAuthorization() {
		return authorization;
	}

	/**
	 * Null is kept as an empty value, as it is sent as a header.
	 */
	public void setAuthorization(String authorization) {
		this.authorization = authorization == null ? "" : authorization;
	}
}
