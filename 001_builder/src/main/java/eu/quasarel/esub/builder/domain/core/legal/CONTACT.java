package eu.quasarel.esub.builder.domain.core.legal;

import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG_VARCHAR;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.Size;

/**
 * Embedded contact data of a legal entity; every part is optional and limited to 250 characters.
 * The columns carry a contact prefix so they do not clash with the entity's own columns.
 */
@Embeddable
public class CONTACT {
	/**
	 * Every field is free text, with no format check on phone, fax, email or website beyond the
	 * LONG length limit.
	 */
	@Column(nullable = true, name = "contactPhone", columnDefinition = LONG_VARCHAR)
	@Size(max = LONG)
	private String phone;

	@Column(nullable = true, name = "contactFax", columnDefinition = LONG_VARCHAR)
	@Size(max = LONG)
	private String fax;

	@Column(nullable = true, name = "contactEmail", columnDefinition = LONG_VARCHAR)
	@Size(max = LONG)
	private String email;

	/**
	 * Renaming any column name here changes the database column of every entity that embeds
	 * CONTACT.
	 */
	@Column(nullable = true, name = "contactWebsite", columnDefinition = LONG_VARCHAR)
	@Size(max = LONG)
	private String website;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

}
