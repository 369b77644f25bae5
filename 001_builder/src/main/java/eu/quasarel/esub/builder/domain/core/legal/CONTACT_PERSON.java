/*
 * Stores one contact person of a legal entity as a row of optional title, name, phone and email
 * texts, linked through the required legalEntityId column. The link is hidden from XML and marked
 * as Jackson's back side, so a legal entity serialized with its contact persons does not recurse
 * into itself.
 */
package eu.quasarel.esub.builder.domain.core.legal;

import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG_VARCHAR;

import com.fasterxml.jackson.annotation.JsonBackReference;

import eu.quasarel.esub.builder.persistence.IdEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Contact person of a legal entity, persisted in CONTACT_PERSON and owned by its legalEntity.
 */
@Entity
@Table(name="CONTACT_PERSON")
@XmlAccessorType(XmlAccessType.FIELD)
public class CONTACT_PERSON implements IdEntity {

	/**
	 * Made by the generator named UUID and never updated after insert.
	 */
	@Id
	@GeneratedValue(generator="UUID")
	@Column(updatable=false,nullable=false)
	private UUID id;

	/**
	 * Must be set before the row is persisted, since the join column is not nullable.
	 */
	@ManyToOne
	@JoinColumn(name = "legalEntityId", nullable = false)
	@XmlTransient
	@JsonBackReference
	private LEGAL_ENTITY legalEntity;

	/**
	 * This and each text field below is nullable and bounded by LONG, both in the column type and
	 * in bean validation.
	 */
	@Column(nullable = true, columnDefinition = LONG_VARCHAR)
	@Size(max = LONG)
	private String title;

	@Column(nullable = true, columnDefinition = LONG_VARCHAR)
	@Size(max = LONG)
	private String firstName;

	@Column(nullable = true, columnDefinition = LONG_VARCHAR)
	@Size(max = LONG)
	private String lastName;

	@Column(nullable = true, columnDefinition = LONG_VARCHAR)
	@Size(max = LONG)
	private String phone;

	@Column(nullable = true, columnDefinition = LONG_VARCHAR)
	@Size(max = LONG)
	private String email;

	/**
	 * The id accessors implement IdEntity, so generic code can read and set the key without
	 * knowing the concrete entity.
	 */
	@Override
	public UUID getId() {
		return id;
	}

	@Override
	public void setId(UUID id) {
		this.id = id;
	}

	public LEGAL_ENTITY getLegalEntity() {
		return legalEntity;
	}

	public void setLegalEntity(LEGAL_ENTITY legalEntity) {
		this.legalEntity = legalEntity;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

}
