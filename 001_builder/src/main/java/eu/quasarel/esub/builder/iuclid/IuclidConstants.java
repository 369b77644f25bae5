/*
 * Holds the media-type strings the client sends as Accept and Content-Type headers for JSON,
 * IUCLID document and secured-representation payloads.
 */
package eu.quasarel.esub.builder.iuclid;

public class IuclidConstants {

	public static final String IUCLID_HEADER_JSON_PLAINTEXT_ALL = "application/json, text/plain, */*";
	public static final String IUCLID_HEADER_JSON = "application/json";
	public static final String IUCLID_HEADER_DOCUMENT = "application/vnd.iuclid6.ext+json;type=iuclid6.Document";
	public static final String IUCLID_HEADER_WEB_MULTILING_DOCUMENT = "application/vnd.iuclid6.ext+json;type=web-multilingual.Document";
	public static final String IUCLID_HEADER_DOCUMENT_SECURE_REP = "application/vnd.iuclid6.ext+json;type=iuclid6.DocumentSecuredRepresentation";
	
}
