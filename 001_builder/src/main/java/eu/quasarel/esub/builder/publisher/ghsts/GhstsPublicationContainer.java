package eu.quasarel.esub.builder.publisher.ghsts;

import eu.quasarel.esub.builder.domain.dossier.DOSSIER_PROJECT;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Container to marshall the publication data.<br>
 * Based on this container and the GHSTS XSLT file, the GHSTS file is created.
 */
@XmlRootElement(name = "ghsts-publication")
@XmlAccessorType(XmlAccessType.FIELD)
public class GhstsPublicationContainer {

  private DOSSIER_PROJECT     project;
  /**
   * Keyed by main-file or attachment id; each value is a path relative to the publication root,
   * starting with "../<version>/", so it may point into an earlier version's package.
   */
  private Map<UUID, String>   fileSources = new HashMap<>(); // Relative path (can be outside current target directory)

  public GhstsPublicationContainer() {
    super();
  }

  /* GETTERS / SETTERS
   ************************************************************************************* */

  public DOSSIER_PROJECT getProject() {
    return project;
  }

  public void setProject(DOSSIER_PROJECT project) {
    this.project = project;
  }

  public Map<UUID, String> getFileSources() {
    return fileSources;
  }

  /**
   * Replaces the whole map; the publisher fills it from buildFileSources before marshalling.
   */
  public void setFileSources(Map<UUID, String> fileSources) {
    this.fileSources = fileSources;
  }

}
