package eu.quasarel.esub.builder.publisher.caddy;

import eu.quasarel.esub.builder.domain.dossier.DOSSIER_PROJECT;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 *
 * The {@link CaddyPublicationContainer} is a container for data which must be stored for the incremental caddy publication
 * for every product dossier.
 *
 */
@XmlRootElement(name = "caddy-publication")
@XmlAccessorType(XmlAccessType.FIELD)
public class CaddyPublicationContainer
{
  /**
   * The input product dossier version project
   */
  private DOSSIER_PROJECT project;
  /**
   * The mapping between all TOC node ids and version ids.
   */
  private Map<UUID, UUID> tocIds = new HashMap<>();
  /**
   * A mapping between document information and version information.
   */
  private Map<UUID, CaddyDocumentTocEntry> documentTocEntries = new HashMap<>();
  /**
   * A mapping between product dossier version document resource GUIDs and source paths.
   */
  private Map<UUID, String> fileSources = new HashMap<>();

  /**
   * @see #project
   */
  public DOSSIER_PROJECT getProject()
  {
    return project;
  }

  /**
   * @see #project
   */
  public void setProject(DOSSIER_PROJECT project)
  {
    // The stored project is marshalled with the container, so it is persisted together with the
    // maps below.
    this.project = project;
  }

  /**
   * @see #tocIds
   */
  public Map<UUID, UUID> getTocIds()
  {
    // Returns the live map; changes made by callers alter the container directly.
    return tocIds;
  }

  /**
   * @see #tocIds
   */
  public void setTocIds(Map<UUID, UUID> tocIds)
  {
    // Replaces the default empty map; passing null leaves later callers to handle a null map.
    this.tocIds = tocIds;
  }

  /**
   * @see #documentTocEntries
   */
  public Map<UUID, CaddyDocumentTocEntry> getDocumentTocEntries()
  {
    // Keyed by UUID; putting an entry for an existing key replaces the earlier entry.
    return documentTocEntries;
  }

  /**
   * @see #documentTocEntries
   */
  public void setDocumentTocEntries(Map<UUID, CaddyDocumentTocEntry> documentTocEntries)
  {
    this.documentTocEntries = documentTocEntries;
  }

  /**
   * @see #fileSources
   */
  public Map<UUID, String> getFileSources()
  {
    // Keyed by resource GUID; a duplicate GUID keeps only its last source path.
    return fileSources;
  }

  /**
   * @see #fileSources
   */
  public void setFileSources(Map<UUID, String> fileSources)
  {
    this.fileSources = fileSources;
  }
}
