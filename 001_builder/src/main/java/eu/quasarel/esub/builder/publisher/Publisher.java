package eu.quasarel.esub.builder.publisher;

import eu.quasarel.esub.builder.domain.dossier.DOSSIER_PROJECT;
import eu.quasarel.esub.builder.domain.dossier.DOSSIER_VERSION;
import eu.quasarel.esub.builder.domain.dossier.PUBLICATION;
import eu.quasarel.esub.builder.domain.dossier.PublicationStatus;
import eu.quasarel.esub.builder.domain.dossier.PublicationType;

import java.io.IOException;
import java.nio.file.Path;

import javax.xml.transform.TransformerException;

/**
 * The primary goal of the {@link Publisher} component is to publish a dossier version in a given identifiable target format
 */
public interface Publisher
{
  /**
   * Create an empty publication object using some information from the dossier objects.
   *
   * @param dosProj    The {@link DOSSIER_PROJECT} object of a dossier
   * @param dosVersion The {@link DOSSIER_VERSION} object of a dossier
   * @return A {@link PUBLICATION} object
   */
  PUBLICATION getEmptyPublication(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion);

  /**
   * Return the configurable root publication path
   *
   * @return A {@link Path} to the root publication path
   */
  Path getBasePath();

  /**
   * Build a path to the source rendition file of the given rendition type. Dependent on the
   * used publication format some parameters could be needed to find the path.
   *
   * @param renditionType The filename of the rendition file
   * @return A {@link Path} to the source rendition file
   */
  Path getRenditionSourcePath(String renditionType);

  /**
   * Build a path to the HTML rendition of the given base publication path. Dependent on the
   * used publication format some parameters could be needed to find the path.
   *
   * @param publishPath The {@link Path} to the base publication path
   * @return A {@link Path} to the target HTML rendition file
   */
  Path getRenditionHtmlPath(Path publishPath);

  /**
   * Create a rendition of the publication after the final metamodel file is written
   *
   * @param renditionType The filename of the rendition file
   * @param publishPath   The {@link Path} to the base publication path
   * @param renditionFile The filename of the target rendition
   * @return A {@link Path} to the target rendition path
   * @throws IOException          if the rendition can't be found, read or written
   * @throws TransformerException if there is no concrete {@link javax.xml.transform.Transformer} for the source or the target format
   */
  Path createRendition(String renditionType, Path publishPath, String renditionFile) throws IOException, TransformerException;

  /**
   * Build the publication path of the given dossier object information
   *
   * @param dosProj    The {@link DOSSIER_PROJECT} object of a dossier
   * @param dosVersion The {@link DOSSIER_VERSION} object of a dossier
   * @return A {@link Path} to the publication path of the dossier object
   * @throws IOException If the publication destination path leads to an error
   */
  Path getPublishPath(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion) throws IOException;

  /**
   * Build the publication file of the given dossier object information
   *
   * @param dosProj     The {@link DOSSIER_PROJECT} object of a dossier
   * @param dosVersion  The {@link DOSSIER_VERSION} object of a dossier
   * @return A {@link Path} to the publication file of the dossier object
   * @throws IOException If the publication destination path leads to an error
   */
  Path getPublishFilePath(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion) throws IOException;

  /**
   * Create the publication path of the given dossier object information
   *
   * @param dosProj    The {@link DOSSIER_PROJECT} object of a dossier
   * @param dosVersion The {@link DOSSIER_VERSION} object of a dossier
   * @return A {@link Path} to the publication path of the dossier object
   * @throws IOException If the publication destination path can't be created
   */
  Path createPublishPath(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion) throws IOException;

  /**
   * Convert the dossier version number to the publication version number
   *
   * @param versionNumber The version number of the dossier
   * @return The publication version string
   */
  String getPublicationVersionNumber(int versionNumber);

  /**
   * Return a {@link PublicationType} found by using the dossier object
   *
   * @param dosProj The {@link DOSSIER_PROJECT} object of a dossier
   * @return A {@link PublicationType}.
   */
  PublicationType getPublicationType(DOSSIER_PROJECT dosProj);

  /**
   * Clear the publication area by removing all files from the export directory
   *
   * @param dosProj    The {@link DOSSIER_PROJECT} object of a dossier
   * @param dosVersion The {@link DOSSIER_VERSION} object of a dossier
   * @throws IOException if the publication destination directory can't be cleared
   */
  void clearPublication(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion) throws IOException;

  /**
   * Republish the specified version of a product dossier
   *
   * @param dosProj    The {@link DOSSIER_PROJECT} object of a dossier
   * @param dosVersion The {@link DOSSIER_VERSION} object of a dossier
   * @param pub        The {@link PUBLICATION} object of a dossier
   * @return A {@link PublishResult}
   */
  PublishResult republish(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion, PUBLICATION pub);

  /**
   * Publish the specified version of a product dossier in draft state
   *
   * @param dosProj    The {@link DOSSIER_PROJECT} object of a dossier
   * @param dosVersion The {@link DOSSIER_VERSION} object of a dossier
   * @param pub        The {@link PUBLICATION} object of a dossier
   * @return A {@link PublishResult}
   */
  PublishResult publishDraft(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion, PUBLICATION pub);

  /**
   * Publish the specified version of a product dossier in authoritative state
   *
   * @param dosProj    The {@link DOSSIER_PROJECT} object of a dossier
   * @param dosVersion The {@link DOSSIER_VERSION} object of a dossier
   * @param pub        The {@link PUBLICATION} object of a dossier
   * @return A {@link PublishResult}
   */
  PublishResult publishAuthoritative(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion, PUBLICATION pub);

  /**
   * Publish the specified version of a product dossier
   *
   * @param dosProj    The {@link DOSSIER_PROJECT} object of a dossier
   * @param dosVersion The {@link DOSSIER_VERSION} object of a dossier
   * @param pub        The {@link PUBLICATION} object of a dossier
   * @param status     The {@link PublicationStatus} of the publication
   * @param options    The {@link PublishOptions} to apply
   * @return A {@link PublishResult}
   */
  PublishResult publish(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion, PUBLICATION pub, PublicationStatus status, PublishOptions options);
}
