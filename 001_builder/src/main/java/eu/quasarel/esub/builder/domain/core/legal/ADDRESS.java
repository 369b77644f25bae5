/*
 * Embeddable postal address whose columns are added to the owning entity's table. Every part is
 * optional and each text part is limited to LONG characters. Country is a picklist value whose
 * code and decode land in countryCode and countryDecode.
 */
package eu.quasarel.esub.builder.domain.core.legal;

import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG_VARCHAR;

import eu.quasarel.esub.builder.domain.picklist.PicklistEntityValue;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.validation.constraints.Size;

@Embeddable
public class ADDRESS {
	/**
	 * Nullable and without NotBlank, so an empty address is allowed. Bean Validation's Size treats
	 * null as valid and only checks length when a value is present.
	 */
	@Column(nullable = true, columnDefinition = LONG_VARCHAR)
	@Size(max = LONG)
	private String street1;

	@Column(nullable = true, columnDefinition = LONG_VARCHAR)
	@Size(max = LONG)
	private String street2;

	@Column(nullable = true, columnDefinition = LONG_VARCHAR)
	@Size(max = LONG)
	private String zipCode;

	@Column(nullable = true, columnDefinition = LONG_VARCHAR)
	@Size(max = LONG)
	private String city;

	@Column(nullable = true, columnDefinition = LONG_VARCHAR)
	@Size(max = LONG)
	private String state;

	/**
	 * The overrides keep this picklist's code and decode attributes from clashing with other
	 * embedded picklist values in the same table. For example, LEGAL_ENTITY also embeds type as
	 * typeCode and typeDecode. Unlike COMPONENT.clazz it is not initialized, so getCountry may
	 * return null.
	 */
	@Embedded 
	@AttributeOverrides({
		@AttributeOverride(name="code",column=@Column(nullable=true,name="countryCode", columnDefinition = LONG_VARCHAR)),
		@AttributeOverride(name="decode",column=@Column(nullable=true, name="countryDecode", columnDefinition = LONG_VARCHAR))
	})
	private PicklistEntityValue country;

	public String getStreet1() {
		return street1;
	}

	public void setStreet1(String street1) {
		this.street1 = street1;
	}

	public String getStreet2() {
		return street2;
	}

	public void setStreet2(String street2) {
		this.street2 = street2;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public PicklistEntityValue getCountry() {
		return country;
	}

	public void setCountry(PicklistEntityValue country) {
		this.country = country;
	}

}
