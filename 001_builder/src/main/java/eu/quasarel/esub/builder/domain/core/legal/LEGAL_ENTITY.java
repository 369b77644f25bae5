/*
 * JPA entity for a legal entity, also the XML root "legal-entity" and serialized to JSON. It holds
 * a name, short name, picklist type, embedded address and contact, contact persons and an audit.
 * Contact persons own the link through legalEntity: setContactPersons sets it on each one, and
 * afterUnmarshal routes XML-read lists through that setter. getAddress and getContact return a
 * fresh empty object when the field is unset.
 */
package eu.quasarel.esub.builder.domain.core.legal;

import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG_VARCHAR;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.SHORT;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.SHORT_VARCHAR;

import com.fasterxml.jackson.annotation.JsonManagedReference;

import eu.quasarel.esub.builder.domain.Audit;
import eu.quasarel.esub.builder.domain.AuditListener;
import eu.quasarel.esub.builder.domain.Auditable;
import eu.quasarel.esub.builder.domain.picklist.PicklistEntityValue;
import eu.quasarel.esub.builder.persistence.IdEntity;

import java.util.List;
import java.util.UUID;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name="LEGAL_ENTITY")
@XmlRootElement(name="legal-entity")
@EntityListeners(AuditListener.class)
public class LEGAL_ENTITY implements IdEntity, Auditable{

	/**
	 * Generated by the "UUID" generator and not updatable once stored.
	 */
	@Id
	@GeneratedValue(generator="UUID")
	@Column(updatable=false,nullable=false)
	private UUID id;

	/**
	 * Required and unique, at most LONG characters, so findByName in LegalEntityResource finds at
	 * most one row.
	 */
	@Column(nullable = false, unique = true, columnDefinition = LONG_VARCHAR)
	@NotBlank
	@Size(max = LONG)
	private String name;
	
	/**
	 * The typeCode and typeDecode columns keep the type apart from the address's countryCode and
	 * countryDecode in the same table.
	 */
	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name="code",column=@Column(nullable=true,name="typeCode", columnDefinition = LONG_VARCHAR)),
		@AttributeOverride(name="decode",column=@Column(nullable=true,name="typeDecode", columnDefinition = LONG_VARCHAR))
	})
	private PicklistEntityValue type;
	
	/**
	 * Required and limited to SHORT characters, but not unique, unlike name.
	 */
	@Column(nullable = false, columnDefinition = SHORT_VARCHAR)
	@NotBlank
	@Size(max = SHORT)
	private String shortName;
	
	/**
	 * May be null in the field; getAddress gives a non-null view.
	 */
	@Embedded
	private ADDRESS address;
	
	@Embedded
	private CONTACT contact;
	
	/**
	 * Starts as null until it is set or loaded. Loaded eagerly and ordered by id, and orphan
	 * removal deletes persons dropped from the list.
	 */
	@OneToMany(mappedBy="legalEntity", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	@OrderBy("id ASC")
	@JsonManagedReference
	private List<CONTACT_PERSON> contactPersons;
	
	@Embedded
	private Audit audit;
	
	/**
	 * JAXB callback: unmarshalling fills the list without the setter, so the contact persons'
	 * back references are set here.
	 */
	public void afterUnmarshal(Unmarshaller um, Object parent) {
		// Needed because setContactPersons iterates its argument and would throw
		// NullPointerException on null.
		if (contactPersons != null) {
			setContactPersons(contactPersons);
		}
	}
	
	@Override
	public UUID getId() {
		return id;
	}
	
	@Override
	public void setId(UUID id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public PicklistEntityValue getType() {
		return type;
	}

	public void setType(PicklistEntityValue type) {
		this.type = type;
	}

	public ADDRESS getAddress() {
		// The fresh ADDRESS is not stored in the field. For example, getAddress().setCity("X") on
		// an entity with no address changes nothing persistent unless the object is passed to
		// setAddress.
		return address==null?new ADDRESS():address;
	}

	public void setAddress(ADDRESS address) {
		this.address = address;
	}

	public CONTACT getContact() {
		// As with getAddress, the fresh CONTACT is not kept, so edits to it are lost unless passed
		// to setContact.
		return contact==null?new CONTACT():contact;
	}

	public void setContact(CONTACT contact) {
		this.contact = contact;
	}
	
	public List<CONTACT_PERSON> getContactPersons() {
		return contactPersons;
	}

	/**
	 * The list must not be null, or the loop throws NullPointerException. The list itself is
	 * stored, and each person gets this entity as its legalEntity so the owning side writes the
	 * foreign key.
	 */
	public void setContactPersons(List<CONTACT_PERSON> contactPersons) {
		this.contactPersons = contactPersons;
		for (CONTACT_PERSON contactPerson : contactPersons) {
			contactPerson.setLegalEntity(this);
		}
	}


	@Override
	public Audit getAudit() {
		return audit;
	}

	@Override
	public void setAudit(Audit audit) {
		this.audit = audit;
	}

}
