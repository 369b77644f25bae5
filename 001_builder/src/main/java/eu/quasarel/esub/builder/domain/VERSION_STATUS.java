/*
 * Embeddable status of a version, holding its VersionStatus value and the times it was locked and
 * frozen. The fields map to JPA columns of the owning entity, and JAXB writes them field by field,
 * with both timestamps converted through OffsetDateTimeAdapter.
 */
package eu.quasarel.esub.builder.domain;

import eu.quasarel.esub.builder.util.OffsetDateTimeAdapter;

import java.time.OffsetDateTime;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@Embeddable
@XmlAccessorType(XmlAccessType.FIELD)
public class VERSION_STATUS {
	/**
	 * Stored in the "status" column and set to EDITABLE at construction, so a new instance is
	 * editable until changed.
	 */
	@Column(name="status")
	private VersionStatus value = VersionStatus.EDITABLE;
	
	@Column
	@XmlJavaTypeAdapter(OffsetDateTimeAdapter.class)
	private OffsetDateTime lockDate;
	
	@Column
	@XmlJavaTypeAdapter(OffsetDateTimeAdapter.class)
	private OffsetDateTime freezeDate;

	public VersionStatus getValue() {
		return value;
	}

	public void setValue(VersionStatus value) {
		this.value = value;
	}

	public OffsetDateTime getLockDate() {
		return lockDate;
	}

	/**
	 * Setting the value never touches lockDate or freezeDate; callers keep the dates in step with
	 * the status.
	 */
	public void setLockDate(OffsetDateTime lockDate) {
		this.lockDate = lockDate;
	}

	public OffsetDateTime getFreezeDate() {
		return freezeDate;
	}

	public void setFreezeDate(OffsetDateTime freezeDate) {
		this.freezeDate = freezeDate;
	}
	
}
