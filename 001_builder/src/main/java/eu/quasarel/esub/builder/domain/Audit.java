/*
 * Keeps an entity's creation and last-change timestamps as two optional columns inside the owning
 * entity's own table. Both fields use field access and go through OffsetDateTimeAdapter when
 * written to XML.
 */
package eu.quasarel.esub.builder.domain;

import eu.quasarel.esub.builder.util.OffsetDateTimeAdapter;

import java.time.OffsetDateTime;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Embedded creation and last modification time of an entity, maintained by AuditListener.
 */
@Embeddable
@XmlAccessorType(XmlAccessType.FIELD)
public class Audit {

	@Column
	@XmlJavaTypeAdapter(OffsetDateTimeAdapter.class)
	private OffsetDateTime created;

	@Column
	@XmlJavaTypeAdapter(OffsetDateTimeAdapter.class)
	private OffsetDateTime lastModified;

	/**
	 * No-argument constructor needed by JPA embeddables and by JAXB; both timestamps start as
	 * null.
	 */
	public Audit() {
	}

	/**
	 * Stores both timestamps as given; either one may be null.
	 */
	public Audit(OffsetDateTime created, OffsetDateTime lastModified) {
		this.created = created;
		this.lastModified = lastModified;
	}

	public OffsetDateTime getCreated() {
		return created;
	}

	public void setCreated(OffsetDateTime created) {
		this.created = created;
	}

	public OffsetDateTime getLastModified() {
		return lastModified;
	}

	public void setLastModified(OffsetDateTime lastModified) {
		this.lastModified = lastModified;
	}

}
