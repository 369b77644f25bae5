package eu.quasarel.esub.builder.publisher.caddy;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A {@link CaddyDocumentTocEntry} contains all document version and TOC node information of one document.
 */
@XmlRootElement(name = "toc-doc-entry")
@XmlAccessorType(XmlAccessType.FIELD)
public class CaddyDocumentTocEntry
{
  /**
   * The UUID of the related TOC node
   */
  private UUID nodeId;
  /**
   * The TOC node number
   */
  private String nodeNumber;
  /**
   * The UUID of the document
   */
  private UUID docId;
  /**
   * The dossier version which added the document
   */
  private String addedVersion;
  /**
   * The dossier version which modified the document
   */
  private String changedVersion;

  /**
   * @see #nodeId
   */
  public UUID getNodeId()
  {
    // Identifies the TOC node that holds this document, alongside nodeNumber.
    return nodeId;
  }

  /**
   * @see #nodeId
   */
  public void setNodeId(UUID nodeId)
  {
    this.nodeId = nodeId;
  }

  /**
   * @see #nodeNumber
   */
  public String getNodeNumber()
  {
    return nodeNumber;
  }

  /**
   * @see #nodeNumber
   */
  public void setNodeNumber(String nodeNumber)
  {
    this.nodeNumber = nodeNumber;
  }

  /**
   * @see #docId
   */
  public UUID getDocId()
  {
    return docId;
  }

  /**
   * @see #docId
   */
  public void setDocId(UUID docId)
  {
    this.docId = docId;
  }

  /**
   * @see #addedVersion
   */
  public String getAddedVersion()
  {
    // Kept as a string because it carries the publication version string rather than the numeric
    // dossier version.
    return addedVersion;
  }

  /**
   * @see #addedVersion
   */
  public void setAddedVersion(String addedVersion)
  {
    this.addedVersion = addedVersion;
  }

  /**
   * @see #changedVersion
   */
  public String getChangedVersion()
  {
    // Holds the version of the latest change; like addedVersion it is a formatted version string.
    return changedVersion;
  }

  /**
   * @see #changedVersion
   */
  public void setChangedVersion(String changedVersion)
  {
    // Field access is used for XML binding, so these setters are not called during unmarshalling.
    this.changedVersion = changedVersion;
  }
}
