/*
 * Immutable pair of a parameter name and its value; both fields are final and stored as given,
 * null included.
 */
package eu.quasarel.esub.builder.iuclid;

/**
 * One query parameter of a IUCLID search.
 */
public class IuclidSearchAttribute {

	private final String attribute;
	private final String value;

	public IuclidSearchAttribute(String attribute, String value) {
		this.attribute = attribute;
		this.value = value;
	}

	public String getAttribute() {
		return attribute;
	}

	public String getValue() {
		return value;
	}
}
