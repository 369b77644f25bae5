/*
 * Flat JAXB value describing one document version for a most-recently-used listing: the family's
 * id, company id and title, next to the version's id, title, tag and status. Fields are read and
 * written directly. The full constructor assigns its arguments in declaration order, so any caller
 * that builds it by position must pass them in exactly that order.
 */
package eu.quasarel.esub.builder.domain.document.dto;

import eu.quasarel.esub.builder.domain.VersionStatus;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentMRUDto {
	private UUID familyId;
	private UUID versionId;
	private String familyCompanyId;
	private String familyTitle;
	private String versionTitle;
	private String versionTag;
	private VersionStatus status;

	/**
	 * No-argument constructor required by JAXB to instantiate the object during unmarshalling.
	 */
	public DocumentMRUDto() {
	}

	/**
	 * The order is familyId, versionId, familyCompanyId, familyTitle, versionTitle, versionTag,
	 * status. Swapping any of the four adjacent String parameters still compiles but silently
	 * mixes up company id, titles and tag.
	 */
	public DocumentMRUDto(UUID familyId, UUID versionId, String familyCompanyId, String familyTitle, String versionTitle, String versionTag, VersionStatus status) {
		this.familyId = familyId;
		this.versionId = versionId;
		this.familyCompanyId = familyCompanyId;
		this.familyTitle = familyTitle;
		this.versionTitle = versionTitle;
		this.versionTag = versionTag;
		this.status = status;
	}


	public UUID getFamilyId() {
		return familyId;
	}

	public void setFamilyId(UUID familyId) {
		this.familyId = familyId;
	}

	public UUID getVersionId() {
		return versionId;
	}

	public void setVersionId(UUID versionId) {
		this.versionId = versionId;
	}

	public String getFamilyCompanyId() {
		return familyCompanyId;
	}

	public void setFamilyCompanyId(String familyCompanyId) {
		this.familyCompanyId = familyCompanyId;
	}

	public String getFamilyTitle() {
		return familyTitle;
	}

	public void setFamilyTitle(String familyTitle) {
		this.familyTitle = familyTitle;
	}

	public String getVersionTitle() {
		return versionTitle;
	}

	public void setVersionTitle(String versionTitle) {
		this.versionTitle = versionTitle;
	}

	public String getVersionTag() {
		return versionTag;
	}

	public void setVersionTag(String versionTag) {
		this.versionTag = versionTag;
	}

	public VersionStatus getStatus() {
		return status;
	}

	public void setStatus(VersionStatus status) {
		this.status = status;
	}
}
