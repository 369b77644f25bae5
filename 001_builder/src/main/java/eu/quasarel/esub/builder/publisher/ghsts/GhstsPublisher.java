package eu.quasarel.esub.builder.publisher.ghsts;

import static eu.quasarel.esub.builder.BuilderConstants.CFG_PUBLICATION_DEBUG_OUTPUT;

import eu.quasarel.esub.builder.domain.document.ATTACHMENT;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_TOC_ASSIGNMENT;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_VERSION;
import eu.quasarel.esub.builder.domain.dossier.DOSSIER_PROJECT;
import eu.quasarel.esub.builder.domain.dossier.DOSSIER_VERSION;
import eu.quasarel.esub.builder.domain.dossier.PUBLICATION;
import eu.quasarel.esub.builder.domain.dossier.PublicationFormat;
import eu.quasarel.esub.builder.domain.dossier.PublicationStatus;
import eu.quasarel.esub.builder.domain.toc.TOC_NODE;
import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;
import eu.quasarel.esub.builder.publisher.GenericPublisher;
import eu.quasarel.esub.builder.publisher.PublishOptions;
import eu.quasarel.esub.builder.publisher.PublishResult;
import eu.quasarel.esub.builder.util.XMLHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.enterprise.context.ApplicationScoped;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FilenameUtils;
import org.jboss.logging.Logger;

/**
 * Publishes a dossier version to the GHSTS format.
 */
@ApplicationScoped
public class GhstsPublisher extends GenericPublisher {

  private static final Logger     logger                   = Logger.getLogger(GhstsPublisher.class);

  private static final String     GHSTS_STANDARD_DIR       = "content";
  private static final String     GHSTS_CONFIDENTIAL_DIR   = "confidential";
  private static final String     GHSTS_DOCUMENT_DIR       = "main";
  private static final String     GHSTS_ATTACHMENT_DIR     = "attachments";

  private static final String     GHSTS_FILENAME           = "main.ghsts";
  private static final String     GHSTS_PUBLISH_XSLT       = "publish/ghsts.xslt";
  private static final String     GHSTS_HTML_RENDITION     = "ghsts.html";

  public GhstsPublisher() {
    this.format = PublicationFormat.GHSTS;
    this.renditionHtml = GHSTS_HTML_RENDITION;
  }

  @Override
  public PUBLICATION getEmptyPublication(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion) {
    PUBLICATION publication = new PUBLICATION();
    publication.setDossierVersion(dosVersion);
    publication.setFormat(PublicationFormat.GHSTS);
    publication.setFormatVersion("01.00.00");
    publication.setType(getPublicationType(dosProj));
    publication.setVersionNumber(getPublicationVersionNumber(dosVersion.getHeader().getVersionNumber()));
    publication.setStatus(PublicationStatus.EMPTY);
    return publication;
  }

  @Override
  public String getPublicationVersionNumber(int versionNr) {
    return String.format("%02d", versionNr); // Zero padding, e.g. '01'
  }

  @Override
  public PublishResult publish(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion, PUBLICATION pub, PublicationStatus status, PublishOptions options) {
    try {

      // Determine the previous dossier versions
      Set<DOSSIER_VERSION> previousVersions = new HashSet<>();
      // Only versions with a lower number count as previous; the current version and later ones
      // are skipped.
      for (DOSSIER_VERSION dosVer : dosProj.getVersions()) {
        if (dosVer.getHeader().getVersionNumber() < dosVersion.getHeader().getVersionNumber())
          previousVersions.add(dosVer.deserializeMetamodel().getVersions().get(0));
      }

      // IMPORTANT per publication a COPY of the dossier must be created to guarantee the
      // version, version title, etc are correct and no history is included. These are maintained in the original dossier version file
      DOSSIER_PROJECT pubProjVersion = dosVersion.deserializeMetamodel();
      // The copy holds exactly one version, so index 0 is the version being published.
      DOSSIER_VERSION pubVersion = pubProjVersion.getVersions().get(0);

      // Clearing happens only when overwrite is off, before the publish path is created.
      if (!options.isOverwrite()) {
        clearPublication(pubProjVersion, pubVersion);
      }

      // Create the publication root path
      Path publishPath = createPublishPath(pubProjVersion, pubVersion);

      // Add publication status to dossier version and set the date
      pub.setPublicationDate(OffsetDateTime.now());
      pub.setStatus(status);

      // Clear the publications from this version (only one available)
      pubVersion.getPublications().clear();
      // The copy keeps only this publication, so the marshalled XML never lists other publications
      // of the version.
      pubVersion.getPublications().add(pub);

      // On draft, add waterMark
      if (PublicationStatus.DRAFT.equals(pub.getStatus())) {
        // The watermark changes only the copied header, so the stored dossier version title is
        // left as it was.
        pubVersion.getHeader().setVersionTitle(pubVersion.getHeader().getVersionTitle() + " - DRAFT - DO NOT SUBMIT");
      }

      // Create the version information files (dossier-version.xml)
      GhstsPublicationContainer pubContainer = new GhstsPublicationContainer();
      pubContainer.setProject(pubProjVersion);
      // File paths must be in the container before marshalling, because the XSLT reads them from
      // the same XML.
      pubContainer.setFileSources(buildFileSources(pubVersion, previousVersions));

      Path versionMetaFile = publishPath.resolve("dossier-version.xml");
      JAXBContext jaxbContext = JAXBContext.newInstance(GhstsPublicationContainer.class);
      Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
      jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
      // The metadata file is written to disk because the transformation reads it from that path,
      // not from memory.
      jaxbMarshaller.marshal(pubContainer, versionMetaFile.toFile());

      // Apply the XSL transformation and save to the <main>/main.ghsts file
      Source xmlDoc = new StreamSource(versionMetaFile.toString());

      // The result is buffered in memory, so the meta file can be deleted before main.ghsts is
      // written.
      ByteArrayOutputStream byteOut = XMLHelper.transformXSL(GHSTS_PUBLISH_XSLT, xmlDoc);

      // Delete the publication meta-file sources
      if (!Boolean.parseBoolean(cfgProperties.getProperty(CFG_PUBLICATION_DEBUG_OUTPUT, "false"))) {
        try {
          Files.delete(versionMetaFile);
        } catch (Exception ex) {
          // A failed delete is logged and publishing goes on.
          logger.warn("Could not delete publication meta file <" + versionMetaFile + ">:" + ex.getMessage());
        }
      }

      // Write the byteOut (only one main ghsts file)
      Path ghstsFile = publishPath.resolve(GHSTS_FILENAME);
      try (OutputStream outputStream = new FileOutputStream(ghstsFile.toFile())) {
        byteOut.writeTo(outputStream);
      }

      // Copy the documents and attachments to the main and attachments directories
      if (options.isWithDocuments()) {
        createDocumentDirectories(publishPath);
        for (DOCUMENT_VERSION docVer : pubVersion.getAllDocuments()) {
          // Main document
          if (docVer.getMainFile() != null) {
            Path srcPath = Paths.get(docVer.getMainFile().getSource());
            // The target comes from the same fileSources map as the XML, so copied files match the
            // paths written in the GHSTS file. A file first seen in an earlier version resolves
            // outside publishPath, into that version's folder.
            Path tgtPath = publishPath.resolve(pubContainer.getFileSources().get(docVer.getMainFile().getId()));
            // A file already present, such as one shared by several documents or placed by an
            // earlier version, is not copied again.
            if (Files.notExists(tgtPath)) { // Do not copy duplicated documents
              Files.copy(srcPath, tgtPath);
            }
          }

          // Attachments
          for (ATTACHMENT att : docVer.getAttachments()) {
            Path srcPath = Paths.get(att.getSource());
            Path tgtPath = publishPath.resolve(pubContainer.getFileSources().get(att.getId()));
            if (Files.notExists(tgtPath)) { // Do not copy duplicated documents
              Files.copy(srcPath, tgtPath);
            }
          }
        }
      }

      // Create the ghsts.html rendition on top of the ghsts main file
      createRendition(RENDITION_HTML, ghstsFile, GHSTS_HTML_RENDITION);

      return new PublishResult(pub, versionMetaFile, ghstsFile);

    } catch (Exception ex) {
      // Every failure, checked or not, is wrapped as a BE_6000_PUBLISH builder error.
      throw new BuilderException(BuilderError.BE_6000_PUBLISH, ex, ex.getMessage());
    }
  }

  /**
   * Creates the fileSources map containing the related relative path of the files (documents and attachments) based on the dossier version
   * and the previous dossier versions of that project.
   *
   * @param dosVersion The dossier version to build the file sources for
   * @param previousVersions The previous versions of the dossier
   */
  public Map<UUID, String> buildFileSources(DOSSIER_VERSION dosVersion, Set<DOSSIER_VERSION> previousVersions) {

    // Only documents assigned in the TOC get paths; the copy loop looks up every document of the
    // version in this map.
    List<DOCUMENT_TOC_ASSIGNMENT> docAssigns = new ArrayList<>();
    for (TOC_NODE tocNode : dosVersion.getToc().getNodes()) {
      docAssigns.addAll(tocNode.getDocumentAssignmentsTree());
    }

    // Determine main and attachment files which are mentioned in previous dossier versions and map them to that version number for retrieval
    Map<UUID, Integer> mainFileOccurances = new HashMap<>();
    Map<UUID, Integer> attachmentOccurances = new HashMap<>();
    // previousVersions is a HashSet, so the order of iteration is not fixed. When a file appears
    // in several earlier versions, the lowest version number is kept.
    for (DOSSIER_VERSION previousVersion : previousVersions) { // Try to maintain the original document version fileName if known
      for (DOCUMENT_VERSION docVersion : previousVersion.getAllDocuments()) {

        if (docVersion.getMainFile() != null) {
          mainFileOccurances.merge(docVersion.getMainFile().getId(), previousVersion.getHeader().getVersionNumber(), Math::min); // Map the main file to
                                                                                                                                 // the first version where it occurs.
        }

        for (ATTACHMENT att : docVersion.getAttachments()) {
          attachmentOccurances.merge(att.getId(), previousVersion.getHeader().getVersionNumber(), Math::min); // Map the attachment to the first version
                                                                                                             // where it occurs
        }
      }
    }

    // Create the fileSources map and check for existing version related to all the included document & attachment versions
    Map<UUID, String> fileSources = new HashMap<>();
    for (DOCUMENT_TOC_ASSIGNMENT docAssign : docAssigns) { // ..new doc assignments might have related main files
      final DOCUMENT_VERSION docVer = docAssign.getDocumentVersion();

      // Determine relative path of the main document
      if (docVer.getMainFile() != null) {

        Integer fileDocVersionNr = mainFileOccurances.get(docVer.getMainFile().getId());
        // A file not found in any earlier version is placed under the current version's folder.
        if (fileDocVersionNr == null)
          fileDocVersionNr = dosVersion.getHeader().getVersionNumber();

        String filename = FilenameUtils.getName(docVer.getMainFile().getSource());

        // Example: version 3, non-confidential main file with id X and source "/a/report.pdf"
        // gives "../03/content/main/X_report.pdf".
        String publishSource = "../" + getPublicationVersionNumber(fileDocVersionNr) + "/" + // Windows: .\
            ((docVer.isConfidential()) ? GHSTS_CONFIDENTIAL_DIR : GHSTS_STANDARD_DIR) + "/" +
            GHSTS_DOCUMENT_DIR + "/" +
            docVer.getMainFile().getId() + "_" + filename; // Use the id for guaranteed uniqueness when copying files to GHSTS package

        fileSources.put(docVer.getMainFile().getId(), publishSource);
      }

      // Determine relative path of the attachments
      for (ATTACHMENT att : docVer.getAttachments()) {

        // Attachments use a separate occurrence map from main files, so a shared id does not
        // affect the other lookup.
        Integer fileDocVersionNr = attachmentOccurances.get(att.getId());
        if (fileDocVersionNr == null)
          fileDocVersionNr = dosVersion.getHeader().getVersionNumber();

        String attFilename = FilenameUtils.getName(att.getSource());

        String attPublishSource = "../" + getPublicationVersionNumber(fileDocVersionNr) + "/" +
            ((docVer.isConfidential()) ? GHSTS_CONFIDENTIAL_DIR : GHSTS_STANDARD_DIR) + "/" +
            GHSTS_ATTACHMENT_DIR + "/" +
            att.getId() + "_" + attFilename;
        fileSources.put(att.getId(), attPublishSource);
      }
    }

    return fileSources;
  }

  /**
   * Creates all (standard and confidential) document directories.
   *
   * @param publishPath The root path of the publication
   */
  private void createDocumentDirectories(Path publishPath) throws IOException {
    // Both the standard and confidential trees are always created, even when one stays empty, so
    // any target path from buildFileSources has a parent within this version.
    Path stdDir = publishPath.resolve(GHSTS_STANDARD_DIR);
    Files.createDirectories(stdDir.resolve(GHSTS_DOCUMENT_DIR));
    Files.createDirectories(stdDir.resolve(GHSTS_ATTACHMENT_DIR));

    Path confDir = publishPath.resolve(GHSTS_CONFIDENTIAL_DIR);
    Files.createDirectories(confDir.resolve(GHSTS_DOCUMENT_DIR));
    Files.createDirectories(confDir.resolve(GHSTS_ATTACHMENT_DIR));
  }

  @Override
  public Path getPublishFilePath(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion) throws IOException {
    return getPublishPath(dosProj, dosVersion).resolve(GHSTS_FILENAME);
  }
}
