/*
 * Places one document version at a position under a table-of-contents node, and records its
 * assignment status along with the status it had before. The document version is loaded eagerly
 * and written to XML. The node is loaded lazily, left out of XML and is the Jackson back
 * reference. copy creates an unsaved duplicate under another node.
 */
package eu.quasarel.esub.builder.domain.document;

import com.fasterxml.jackson.annotation.JsonBackReference;

import eu.quasarel.esub.builder.domain.toc.TOC_NODE;
import eu.quasarel.esub.builder.persistence.IdEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "DOCUMENT_TOC_ASSIGNMENT")
@XmlRootElement(name = "document-toc-assignment")
@XmlAccessorType(XmlAccessType.FIELD)
public class DOCUMENT_TOC_ASSIGNMENT implements IdEntity {

  @Id
  @GeneratedValue(generator = "UUID")
  @Column(updatable = false, nullable = false)
  private UUID id;

  /**
   * The join column is nullable, so an assignment can be saved without a document version.
   */
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "docVId", nullable = true)
  @XmlElement(name = "document-version")
  private DOCUMENT_VERSION documentVersion;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "tocNId", nullable = true)
  @XmlTransient
  @JsonBackReference
  private TOC_NODE tocNode;

  @Column
  private DocumentAssignmentStatus status = DocumentAssignmentStatus.NEW;

  @Column
  private DocumentAssignmentStatus previousStatus = DocumentAssignmentStatus.UNKNOWN;

  @Column
  private int position;

  @Override
  public UUID getId() {
    return id;
  }

  @Override
  public void setId(UUID id) {
    this.id = id;
  }

  public DOCUMENT_VERSION getDocumentVersion() {
    return documentVersion;
  }

  public void setDocumentVersion(DOCUMENT_VERSION documentVersion) {
    this.documentVersion = documentVersion;
  }

  public TOC_NODE getTocNode() {
    return tocNode;
  }

  public void setTocNode(TOC_NODE tocNode) {
    this.tocNode = tocNode;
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

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  /**
   * The copy shares the same document version object and keeps position and both statuses. It has
   * no id, so it is persisted as a new row under newNode.
   */
  public DOCUMENT_TOC_ASSIGNMENT copy(TOC_NODE newNode) {
    DOCUMENT_TOC_ASSIGNMENT newDocTocAssign = new DOCUMENT_TOC_ASSIGNMENT();
    newDocTocAssign.setDocumentVersion(this.getDocumentVersion());
    newDocTocAssign.setPosition(this.getPosition());
    newDocTocAssign.setStatus(this.getStatus());
    newDocTocAssign.setPreviousStatus(this.getPreviousStatus());
    newDocTocAssign.setTocNode(newNode);
    return newDocTocAssign;
  }

}
