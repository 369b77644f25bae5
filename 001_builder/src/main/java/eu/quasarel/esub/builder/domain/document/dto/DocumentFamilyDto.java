/*
 * Copies the identifying fields of a DOCUMENT_FAMILY into a plain object that JAXB writes as a
 * root element named family.
 */
package eu.quasarel.esub.builder.domain.document.dto;

import eu.quasarel.esub.builder.domain.document.DOCUMENT_FAMILY;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Identity of a document family (id, company id, title) without its versions.
 */
@XmlRootElement(name = "family")
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentFamilyDto {

	/**
	 * JAXB reads and writes these fields directly because of field access.
	 */
	private UUID id;
	private String companyId;
	private String title;

	/**
	 * Needed by JAXB to create an instance when reading XML.
	 */
	public DocumentFamilyDto() {}

	/**
	 * A null family gives an empty DTO.
	 */
	public DocumentFamilyDto(DOCUMENT_FAMILY family) {
		if (family != null) {
			this.id = family.getId();
			this.companyId = family.getCompanyId();
			this.title = family.getTitle();
		}
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
