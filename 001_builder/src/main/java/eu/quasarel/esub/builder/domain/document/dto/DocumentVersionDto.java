/*
 * Reduces a DOCUMENT_VERSION to flat values for lists and XML: ids, title, confidentiality flag,
 * tag, status and the audit timestamps. There are no setters. Values arrive only through the
 * constructors, or through JAXB filling the fields directly.
 */
package eu.quasarel.esub.builder.domain.document.dto;

import eu.quasarel.esub.builder.domain.VersionStatus;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_VERSION;
import eu.quasarel.esub.builder.util.OffsetDateTimeAdapter;

import java.time.OffsetDateTime;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Flat summary of one document version; the long constructor is used by criteria queries, so its
 * argument order is the select order.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentVersionDto {

	private UUID id;
	private UUID familyId;
	private String title;
	private boolean confidential;
	private String versionTag;
	private VersionStatus status;
	/**
	 * The timestamps go through OffsetDateTimeAdapter because JAXB has no built-in mapping for
	 * java.time types.
	 */
	@XmlJavaTypeAdapter(OffsetDateTimeAdapter.class)
	private OffsetDateTime created;
	@XmlJavaTypeAdapter(OffsetDateTimeAdapter.class)
	private OffsetDateTime lastModified;

	public DocumentVersionDto() {}

	/**
	 * Requires a non-null docVer. A missing family, status or audit becomes a null field instead
	 * of a NullPointerException; for example, a version without an audit gives null created and
	 * lastModified.
	 */
	public DocumentVersionDto(DOCUMENT_VERSION docVer) {
		this(docVer.getId(),
				docVer.getFamily() == null ? null : docVer.getFamily().getId(),
				docVer.getTitle(),
				docVer.isConfidential(),
				docVer.getVersionTag(),
				docVer.getStatus() == null ? null : docVer.getStatus().getValue(),
				docVer.getAudit() == null ? null : docVer.getAudit().getCreated(),
				docVer.getAudit() == null ? null : docVer.getAudit().getLastModified());
	}

	/**
	 * Stores every argument as given, with no null checks.
	 */
	public DocumentVersionDto(UUID id, UUID familyId, String title, boolean confidential, String versionTag,
			VersionStatus status, OffsetDateTime created, OffsetDateTime lastModified) {
		this.id = id;
		this.familyId = familyId;
		this.title = title;
		this.confidential = confidential;
		this.versionTag = versionTag;
		this.status = status;
		this.created = created;
		this.lastModified = lastModified;
	}

	public UUID getId() {
		return id;
	}

	public UUID getFamilyId() {
		return familyId;
	}

	public String getTitle() {
		return title;
	}

	public boolean isConfidential() {
		return confidential;
	}

	public String getVersionTag() {
		return versionTag;
	}

	public VersionStatus getStatus() {
		return status;
	}

	public OffsetDateTime getCreated() {
		return created;
	}

	public OffsetDateTime getLastModified() {
		return lastModified;
	}
}
