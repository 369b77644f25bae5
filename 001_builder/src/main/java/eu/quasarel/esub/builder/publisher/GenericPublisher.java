package eu.quasarel.esub.builder.publisher;

import static eu.quasarel.esub.builder.BuilderConstants.CFG_PUBLICATION_PATH;
import static eu.quasarel.esub.builder.BuilderConstants.CFG_RENDITION_PATH;

import eu.quasarel.esub.builder.domain.dossier.DOSSIER_PROJECT;
import eu.quasarel.esub.builder.domain.dossier.DOSSIER_VERSION;
import eu.quasarel.esub.builder.domain.dossier.PUBLICATION;
import eu.quasarel.esub.builder.domain.dossier.PublicationFormat;
import eu.quasarel.esub.builder.domain.dossier.PublicationStatus;
import eu.quasarel.esub.builder.domain.dossier.PublicationType;
import eu.quasarel.esub.builder.util.Configurable;
import eu.quasarel.esub.builder.util.XMLHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;

/**
 * This class provides generic methods for all {@link Publisher} implementations.
 */
public abstract class GenericPublisher extends Configurable implements Publisher
{
  /**
   * File name of the XSL used for the standalone HTML view; it is resolved under the
   * format-specific rendition directory by getRenditionSourcePath.
   */
  protected static final String RENDITION_HTML = "StandaloneHTMLView.xsl";

  /**
   * To get the XSL rendition resources we want to refer to the publication format here
   */
  protected PublicationFormat format;
  /**
   * The HTML rendition file name
   */
  protected String renditionHtml;

  /**
   * Find the according sub-path in the base path and delete it
   *
   * @param dosProj    The {@link DOSSIER_PROJECT} object of a dossier
   * @param dosVersion The {@link DOSSIER_VERSION} object of a dossier
   * @throws IOException if the publication sub-path could not be deleted
   */
  @Override
  public void clearPublication(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion) throws IOException
  {
    // The path is derived from format, company id and version, so only this one version's folder
    // is removed; sibling versions and other companies stay untouched.
    Path publishSubPath = getPublishPath(dosProj, dosVersion);
    // Deleting a missing directory is skipped, so clearing a never-published version is a no-op
    // rather than an error.
    if (Files.exists(publishSubPath))
      FileUtils.deleteDirectory(publishSubPath.toFile());
  }

  /**
   * Reads the publication export path from the configuration
   *
   * @return A {@link Path} with the base path of all publications
   */
  @Override
  public Path getBasePath()
  {
    // Requires "publication.path" in the injected configuration; if the key is missing,
    // getProperty returns null and Paths.get throws before any file work starts.
    return Paths.get(cfgProperties.getProperty(CFG_PUBLICATION_PATH));
  }

  /**
   * Builds a path to the rendition source (XSL) file with the specified name
   *
   * @param renditionType The name of the XSL file
   * @return A {@link Path} to the specified rendition
   */
  @Override
  public Path getRenditionSourcePath(String renditionType)
  {
    return Paths.get(cfgProperties.getProperty(CFG_RENDITION_PATH)).resolve(format.toString()).resolve(renditionType);
  }

  /**
   * Builds a path to the rendition HTML file from a specified publication base path
   *
   * @param publishPath The publication XML file path
   * @return A {@link Path} to the rendition HTML file
   */
  @Override
  public Path getRenditionHtmlPath(Path publishPath)
  {
    // The HTML file sits beside the metamodel XML, so publishPath must have a parent; a bare file
    // name would make getParent return null.
    return publishPath.getParent().resolve(renditionHtml);
  }

  /**
   * Transform a metamodel XML file to a document using a rendition XSL file and saving the document output
   *
   * @param renditionType Filename of the XSL file to be used for the rendition transformation
   * @param publishPath   Path to the metamodel XML file which will be transformed
   * @param renditionFile Filename for the rendition output
   * @return A {@link Path} to the rendition output file
   * @throws IOException          if publication could not be written
   * @throws TransformerException if rendition could not be created
   */
  @Override
  public Path createRendition(String renditionType, Path publishPath, String renditionFile) throws IOException, TransformerException
  {
    // The XSL is looked up per format, so the same renditionType name can yield different output
    // for each publisher.
    Path renditionSrcPath = getRenditionSourcePath(renditionType);
    // The whole transformation result is held in memory before anything is written, so a failing
    // transform leaves no partial output file.
    ByteArrayOutputStream rendition = XMLHelper.transformXSL(new StreamSource(renditionSrcPath.toFile()), new StreamSource(publishPath.toFile()));
    Path renditionPath = publishPath.getParent().resolve(renditionFile);
    // Files.write replaces an existing rendition with the same name in the same directory.
    Files.write(renditionPath, rendition.toByteArray());
    return renditionPath;
  }

  /**
   * Create directories for publications in file system by using dossier project and version information
   *
   * @param dosProj    The {@link DOSSIER_PROJECT} object of a dossier
   * @param dosVersion The {@link DOSSIER_VERSION} object of a dossier
   * @return A {@link Path} to the publication directory
   * @throws IOException if any directory could not be created
   */
  @Override
  public Path createPublishPath(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion) throws IOException
  {
    // Creates every missing parent and succeeds if the directory already exists, so repeated
    // publishing of one version is allowed.
    return Files.createDirectories(getPublishPath(dosProj, dosVersion));
  }

  /**
   * Combines multiple logical base paths (dependent on concrete format and dossier information) and
   * returns the related path
   *
   * @param dosProj    The {@link DOSSIER_PROJECT} object of a dossier
   * @param dosVersion The {@link DOSSIER_VERSION} object of a dossier
   * @return A {@link Path} to the resource directory
   * @throws IOException if any directory could not be found
   */
  @Override
  public Path getPublishPath(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion) throws IOException
  {
    // The folder name comes from the subclass conversion of the dossier version number, not the
    // raw integer.
    String dosVerNr = getPublicationVersionNumber(dosVersion.getHeader().getVersionNumber());
    String dosCompanyId = dosProj.getCompanyId();
    // Resulting layout is publication.path/format/companyId/versionString; two dossiers with the
    // same company id and version number share one folder.
    return getBasePath().resolve(format.toString()).resolve(dosCompanyId).resolve(dosVerNr);
  }

  /**
   * Check if the project has more than one version. If so returns {@link PublicationType#INCREMENTAL}
   * and returns {@link PublicationType#FULL} otherwise.
   *
   * @param dosProj The {@link DOSSIER_PROJECT} object of a dossier
   * @return A {@link PublicationType}.
   */
  @Override
  public PublicationType getPublicationType(DOSSIER_PROJECT dosProj)
  {
    // An empty version list also counts as FULL; only two or more versions make the publication
    // INCREMENTAL.
    return dosProj.getVersions().size() <= 1 ? PublicationType.FULL : PublicationType.INCREMENTAL;
  }

  /**
   * Republish the specified version of a product dossier
   *
   * @param dosProj    The {@link DOSSIER_PROJECT} object of a dossier
   * @param dosVersion The {@link DOSSIER_VERSION} object of a dossier
   * @param pub        The {@link PUBLICATION} object of a dossier version
   * @return A {@link PublishResult}
   */
  @Override
  public PublishResult republish(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion, PUBLICATION pub)
  {
    // Keeps the status the publication already has and uses default options: no overwrite,
    // documents included.
    return publish(dosProj, dosVersion, pub, pub.getStatus(), new PublishOptions());
  }

  /**
   * Publish the specified version of a product dossier in draft state
   *
   * @param dosProj    The {@link DOSSIER_PROJECT} object of a dossier
   * @param dosVersion The {@link DOSSIER_VERSION} object of a dossier
   * @param pub        The {@link PUBLICATION} object of a dossier version
   * @return A {@link PublishResult}
   */
  @Override
  public PublishResult publishDraft(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion, PUBLICATION pub)
  {
    // Default options apply: overwrite off and documents included.
    return publish(dosProj, dosVersion, pub, PublicationStatus.DRAFT, new PublishOptions());
  }

  /**
   * Publish the specified version of a product dossier in authoritative state
   *
   * @param dosProj    The {@link DOSSIER_PROJECT} object of a dossier
   * @param dosVersion The {@link DOSSIER_VERSION} object of a dossier
   * @param pub        The {@link PUBLICATION} object of a dossier version
   * @return A {@link PublishResult}
   */
  @Override
  public PublishResult publishAuthoritative(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion, PUBLICATION pub)
  {
    // Authoritative publishing differs from draft only in its options and status.
    PublishOptions options = new PublishOptions();
    // Authoritative output may replace existing output, unlike draft and republish.
    options.setOverwrite(true);
    // Documents are left out here, whereas the other entry points include them by default.
    options.setWithDocuments(false);
    return publish(dosProj, dosVersion, pub, PublicationStatus.AUTHORITATIVE, options);
  }
}
