/*
 * Carries one document-to-TOC-node assignment as a flat JAXB value with field access, so each
 * private field becomes an XML element without annotations on the getters. The entity-based
 * constructor builds it from two sources: the assignment supplies its own id, position and both
 * statuses, and the node id comes from its TOC node. The company id comes from the document
 * version's family, and that version is wrapped in a new DocumentVersionDto.
 */
package eu.quasarel.esub.builder.domain.document.dto;

import eu.quasarel.esub.builder.domain.document.DOCUMENT_TOC_ASSIGNMENT;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_VERSION;
import eu.quasarel.esub.builder.domain.document.DocumentAssignmentStatus;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentAssignmentDto {
	private UUID id;
	private UUID nodeId;
	private String companyId;
	private int position;
	private DocumentAssignmentStatus status;
	/**
	 * Copied from the assignment unchanged alongside status; nothing in this class derives one
	 * status from the other.
	 */
	private DocumentAssignmentStatus previousStatus;
	private DocumentVersionDto version;

	/**
	 * JAXB needs a no-argument constructor to create the object before filling its fields during
	 * unmarshalling.
	 */
	public DocumentAssignmentDto() {
	}

	public DocumentAssignmentDto(UUID id, UUID nodeId, String companyId, int position, DocumentAssignmentStatus status, DocumentAssignmentStatus previousStatus, DocumentVersionDto version) {
		this.id = id;
		this.nodeId = nodeId;
		this.companyId = companyId;
		this.position = position;
		this.status = status;
		this.previousStatus = previousStatus;
		this.version = version;
	}

	public DocumentAssignmentDto(DOCUMENT_TOC_ASSIGNMENT docTocAssign, DOCUMENT_VERSION docVer) {
		// The two arguments are read independently, so the caller must pair an assignment with its
		// own document version. If docTocAssign, its TOC node, docVer or its family is null, this
		// throws NullPointerException before any field is set.
		this(docTocAssign.getId(), docTocAssign.getTocNode().getId(), docVer.getFamily().getCompanyId(), docTocAssign.getPosition(), docTocAssign.getStatus(), docTocAssign.getPreviousStatus(), new DocumentVersionDto(docVer));
	}


	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public UUID getNodeId() {
		return nodeId;
	}

	public void setNodeId(UUID nodeId) {
		this.nodeId = nodeId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public DocumentAssignmentStatus getStatus() {
		return status;
	}

	public void setStatus(DocumentAssignmentStatus status) {
		this.status = status;
	}

	public DocumentAssignmentStatus getPreviousStatus() {
		return previousStatus;
	}

	public void setPreviousStatus(DocumentAssignmentStatus previousStatus) {
		this.previousStatus = previousStatus;
	}

	public DocumentVersionDto getVersion() {
		return version;
	}

	public void setVersion(DocumentVersionDto version) {
		this.version = version;
	}

}
