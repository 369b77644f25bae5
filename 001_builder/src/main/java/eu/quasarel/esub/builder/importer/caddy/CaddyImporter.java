/*
 * Reads a CADDY dossier folder, holding one subfolder per version named like "NN.NN" with a
 * main.caddy or caddy.xml file in each, and turns it into a dossier project entity with one
 * dossier version per submission file. Each submission file goes through several XSLT transforms
 * via XMLHelper to build the version header, publication, sender, recipient, product, ToC and
 * document families, and ToC assignments are then re-linked to that file's document versions.
 * After all versions exist, a second pass walks them in order, merges document versions into
 * families keyed by family company id, resolves and checks file paths, and marks each assignment
 * NEW or NO_CHANGE against the previous version. The two publishers must be present, by injection
 * or through init, before importDossier runs.
 */
package eu.quasarel.esub.builder.importer.caddy;

import eu.quasarel.esub.builder.domain.Audit;
import eu.quasarel.esub.builder.domain.VERSION_STATUS;
import eu.quasarel.esub.builder.domain.VersionStatus;
import eu.quasarel.esub.builder.domain.core.legal.LEGAL_ENTITY;
import eu.quasarel.esub.builder.domain.core.product.PRODUCT;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_FAMILY;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_TOC_ASSIGNMENT;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_VERSION;
import eu.quasarel.esub.builder.domain.document.DocumentAssignmentStatus;
import eu.quasarel.esub.builder.domain.document.dto.DocumentFamiliesDto;
import eu.quasarel.esub.builder.domain.dossier.DOSSIER_PROJECT;
import eu.quasarel.esub.builder.domain.dossier.DOSSIER_VERSION;
import eu.quasarel.esub.builder.domain.dossier.PUBLICATION;
import eu.quasarel.esub.builder.domain.toc.TOC;
import eu.quasarel.esub.builder.domain.toc.TOC_NODE;
import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;
import eu.quasarel.esub.builder.publisher.caddy.CaddyPublisher;
import eu.quasarel.esub.builder.publisher.ghsts.GhstsPublisher;
import eu.quasarel.esub.builder.util.HashUtils;
import eu.quasarel.esub.builder.util.XMLCorrection;
import eu.quasarel.esub.builder.util.XMLHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Dependent
public class CaddyImporter {

	private static final Logger logger = Logger.getLogger(CaddyImporter.class);

	public static final String CADDY_FILENAME_XML = "caddy.xml";
	public static final String CADDY_FILENAME_MAIN = "main.caddy";
	public static final String VALUE_NOT_SET = "<Not set>";

	@Inject
	private CaddyPublisher cdyPublisher;
	@Inject
	private GhstsPublisher ghstsPublisher;

	/**
	 * When true, file existence checks and MD5 hashing of main files and attachments are skipped,
	 * so source paths are resolved and range-checked but never read from disk.
	 */
	private boolean testMode = false;

	public void init() {
		init(false);
	}

	/**
	 * Replaces any container-injected publishers with newly constructed and initialised ones, and
	 * sets testMode; the no-argument variant leaves testMode false.
	 */
	public void init(boolean testMode) {
		this.testMode = testMode;
		this.cdyPublisher = new CaddyPublisher();
		this.cdyPublisher.init();
		this.ghstsPublisher = new GhstsPublisher();
		this.ghstsPublisher.init();
	}

	/**
	 * Lighter pass than importDossier: takes the company id from the latest submission file and
	 * one publication per file, in ascending folder order, without building versions, documents or
	 * checking the format version.
	 */
	public CaddyImportInfo getInfo(Path submissionPath) {

		submissionPath = normalizeDossierPath(submissionPath);

		List<Path> submissionFiles = identifySubmissionFiles(submissionPath);

		CaddyImportInfo importInfo = new CaddyImportInfo(submissionPath.toString());

		try {

			// fetching DOSSIER_PROJECT
			importInfo.setCompanyId(getDossierProject(submissionFiles).getCompanyId());

			// fetching submissions
			for (Path submissionFile : submissionFiles) {
				Source submissionXml = new StreamSource(submissionFile.toString());

				// Fetching PUBLICATION
				importInfo.getSubmissions().add(getPublication(submissionXml));
			}

			return importInfo;

		} catch (BuilderException bex) {
			// BuilderExceptions are rethrown as they are so their specific message survives; any
			// other failure is logged and wrapped as a BE_5000 error carrying only the message.
			throw bex;
		} catch (Exception ex) {
			logger.error(ex);
			throw new BuilderException(BuilderError.BE_5000_IMPORTER_CADDY, ex.getMessage());
		}
	}

	public CaddyImportResult importDossier(Path caddyDossier) {

		caddyDossier = normalizeDossierPath(caddyDossier);
		List<Path> submissionFiles = identifySubmissionFiles(caddyDossier);
		// Maps the 1-based version number, assigned in ascending folder order, to the submission
		// file path; for folders 01.00 and 02.00 it holds 1 and 2 pointing at the file inside
		// each.
		Map<Integer, String> importedSubmissionFiles = new HashMap<>();

		try {

			// fetching DOSSIER_PROJECT
			DOSSIER_PROJECT dosProject = getDossierProject(submissionFiles);

			// fetching DOSSIER_VERSION
			int versionNr = 1;
			// One timestamp is shared as the freeze date of every dossier version and every
			// document version of this import.
			OffsetDateTime now = OffsetDateTime.now();
			for (Path submissionFile : submissionFiles) {
				importedSubmissionFiles.put(versionNr, submissionFile.toString());
				// The StreamSource is built from a system id rather than an open stream, so each
				// transform below reads the file again and the same Source can be reused for all
				// of them.
				Source submissionXml = new StreamSource(submissionFile.toString());
				DOSSIER_VERSION dosVersion = getDossierVersion(submissionXml);
				dosVersion.getHeader().setVersionNumber(versionNr++);
				dosVersion.getStatus().setFreezeDate(now);

				if (StringUtils.isEmpty(dosVersion.getHeader().getVersionTitle())) {
					dosVersion.getHeader().setVersionTitle(VALUE_NOT_SET);
				}

				// Fetching PUBLICATION
				PUBLICATION pub = getPublication(submissionXml);
				// Check format version
				if (StringUtils.isEmpty(pub.getFormatVersion())) {
					throw new BuilderException(BuilderError.BE_5000_IMPORTER_CADDY,
							"Importing CADDY-xml files without a specified format version is currently not supported.");
				}
				// Only the major part is checked: any format version starting with "03." passes,
				// so "03.01.00" is accepted and "02.05.00" or "3.0" is rejected.
				if (!pub.getFormatVersion().startsWith("03.")) {
					throw new BuilderException(BuilderError.BE_5000_IMPORTER_CADDY,
							"Only CADDY-xml format versions 03.XX.XX are supported.");
				}

				// Fetching Sender
				LEGAL_ENTITY sender = getSender(submissionXml);
				dosVersion.setSender(sender);

				// Fetching Recipient
				LEGAL_ENTITY recipient = getRecipient(submissionXml);
				dosVersion.setRecipient(recipient);

				// Fetching Product
				PRODUCT product = getProduct(submissionXml);
				dosVersion.setProduct(product);

				// Fetching ToC
				TOC toc = getToc(submissionXml);
				dosVersion.setToc(toc);

				// Fetching Documents
				Set<DOCUMENT_FAMILY> documentFamilies = getDocuments(submissionXml);

				// Freezing DOCUMENT_VERSIONS
				Set<DOCUMENT_VERSION> documentVersions = documentFamilies.stream()
						.map(docF -> docF.getVersions())
						.flatMap(Collection::stream)
						.peek(docV -> docV.getStatus().setFreezeDate(now))
						.collect(Collectors.toSet());

				// Mapping ToC document assignments to the fetched document versions
				for (DOCUMENT_TOC_ASSIGNMENT doc2Toc : toc.getDocumentAssignmentsTree()) {

					// The ToC transform produces its own document version objects; each one is
					// swapped for the instance with the same id from this file's document
					// families, and an id with no match aborts the import.
					UUID docVTId = doc2Toc.getDocumentVersion().getId();

					Optional<DOCUMENT_VERSION> docVersion = documentVersions.stream()
							.filter(docV -> docV.getId().equals(docVTId))
							.findFirst();

					if (!docVersion.isPresent()) {
						throw new BuilderException(BuilderError.BE_5000_IMPORTER_CADDY,
								"Cannot find ToC document <" + docVTId + "> in document list");
					}

					doc2Toc.setDocumentVersion(docVersion.get());
				}

				// Updating node origin when an older version is present
				if (dosProject.getVersionCount() > 0) {
					DOSSIER_VERSION previousVersion = dosProject.getVersions().get(dosProject.getVersionCount() - 1);
					updateNodeOrigin(previousVersion.getToc(), toc);
				}
				else {
					toc.getFlatTocNodes().forEach(node -> node.setOrigin(false));
				}

				// Inserting Version into Dossier
				dosVersion.setProject(dosProject);
				dosProject.getVersions().add(dosVersion);
				// Must follow the add, because the next iteration's getVersionCount decides
				// whether a previous version exists and which one it is.
				dosProject.refreshVersionCount();

				// Initializing publications
				dosVersion.getPublications().add(cdyPublisher.getEmptyPublication(dosProject, dosVersion));
				dosVersion.getPublications().add(ghstsPublisher.getEmptyPublication(dosProject, dosVersion));
			}

			// Aggregation runs only after the loop, since each version's assignments are compared
			// with the fully built preceding version.
			return new CaddyImportResult(dosProject, aggregateDocumentFamilies(caddyDossier, dosProject), importedSubmissionFiles);
		} catch (BuilderException bex) {
			throw bex;
		} catch (Exception ex) {
			logger.error(ex);
			ex.printStackTrace();
			throw new BuilderException(BuilderError.BE_5000_IMPORTER_CADDY, ex.getMessage());
		}
	}

	/**
	 * Compares by path name only: a node whose path name appears anywhere in the previous ToC gets
	 * origin false, and nodes not found are left unchanged, never set to true.
	 */
	private void updateNodeOrigin(TOC previousToc, TOC toc) {

		List<String> previousNodePaths = new ArrayList<>();
		for (TOC_NODE node : previousToc.getFlatTocNodes()) {
			previousNodePaths.add(node.getPathName());
		}

		for (TOC_NODE node : toc.getFlatTocNodes()) {
			String pathName = node.getPathName();
			if (previousNodePaths.contains(pathName)) {
				node.setOrigin(false);
			}
		}
	}

	/**
	 * Project data comes from the last file in folder order, which identifySubmissionFiles
	 * guarantees exists; an empty company id or title aborts with a BuilderException.
	 */
	private DOSSIER_PROJECT getDossierProject(List<Path> submissionFiles) throws Exception {

		// Taking the latest submission file
		Path latestSubmissionFile = submissionFiles.get(submissionFiles.size() - 1);
		Source latestSubmissionXml = new StreamSource(latestSubmissionFile.toString());

		DOSSIER_PROJECT dosProject = XMLHelper.transformToEntity(
				DOSSIER_PROJECT.class,
				"import/caddy.dossier-project.xslt",
				latestSubmissionXml);

		if (StringUtils.isEmpty(dosProject.getCompanyId())) {
			throw new BuilderException(BuilderError.BE_5000_IMPORTER_CADDY, "Dossier Project Company Id is empty");
		}

		if (StringUtils.isEmpty(dosProject.getTitle())) {
			throw new BuilderException(BuilderError.BE_5000_IMPORTER_CADDY, "Dossier Project Title is empty");
		}
		return dosProject;
	}

	private DOSSIER_VERSION getDossierVersion(Source submissionXml) throws Exception {

		return XMLHelper.transformToEntity(
				DOSSIER_VERSION.class,
				"import/caddy.dossier-version.xslt",
				submissionXml,
				new XMLCorrection() {
					@Override
					public void apply(Document doc) throws Exception {
						// The lockDate text is rewritten to a full offset date-time before the
						// transform result is mapped to the entity.
						fixDates(doc.getElementsByTagName("lockDate"));
					}
				});
	}

	private PUBLICATION getPublication(Source submissionXml) throws Exception {

		PUBLICATION pub = XMLHelper.transformToEntity(
				PUBLICATION.class,
				"import/caddy.publication.xslt",
				submissionXml,
				new XMLCorrection() {
					@Override
					public void apply(Document doc) throws Exception {
						fixDates(doc.getElementsByTagName("publicationDate"));
					}
				});

		// A publication without a date is rejected here, so both getInfo and importDossier fail on
		// such a file.
		if (pub.getPublicationDate() == null) {
			throw new BuilderException(BuilderError.BE_5000_IMPORTER_CADDY, "Dossier master date is empty");
		}

		return pub;
	}

	private LEGAL_ENTITY getSender(Source submissionXml) throws Exception {

		return XMLHelper.transformToEntity(LEGAL_ENTITY.class, "import/caddy.sender.xslt", submissionXml);
	}

	private LEGAL_ENTITY getRecipient(Source submissionXml) throws Exception {

		return XMLHelper.transformToEntity(LEGAL_ENTITY.class, "import/caddy.recipient.xslt", submissionXml);
	}

	private PRODUCT getProduct(Source submissionXml) throws Exception {

		return XMLHelper.transformToEntity(PRODUCT.class, "import/caddy.product.xslt", submissionXml);
	}

	private TOC getToc(Source submissionXml) throws Exception {

		TOC toc = XMLHelper.transformToEntity(TOC.class, "import/caddy.toc.xslt", submissionXml);
		toc.setNodes(toc.getNodes());

		return toc;
	}

	private Set<DOCUMENT_FAMILY> getDocuments(Source submissionXml) throws Exception {

		DocumentFamiliesDto docFamilies = XMLHelper.transformToEntity(
				DocumentFamiliesDto.class,
				"import/caddy.document-version.xslt",
				submissionXml,
				new XMLCorrection() {
					@Override
					public void apply(Document doc) throws Exception {
						fixDates(doc.getElementsByTagName("lockDate"));
					}
				});

		// Each document version gets created and modified audit values equal to a fresh now()
		// taken per version, so values can differ slightly between versions of one file.
		for (DOCUMENT_FAMILY docFamily : docFamilies.getFamilies()) {
			for (DOCUMENT_VERSION version : docFamily.getVersions()) {
				OffsetDateTime created = OffsetDateTime.now();
				version.setAudit(new Audit(created, created));
			}
		}

		return docFamilies.getFamilies();
	}

	/**
	 * Turns a plain date into midnight at the system's current offset; text "yyyy-MM-dd" becomes
	 * "yyyy-MM-ddT00:00" followed by an offset such as "+01:00". The offset is taken at import
	 * time, not at that date, and empty elements are left as they are. Text that already holds a
	 * time fails to parse and the exception propagates.
	 */
	private void fixDates(NodeList dates) {

		for (int i = 0; i < dates.getLength(); i++) {
			Node date = dates.item(i);
			if (!StringUtils.isEmpty(date.getTextContent())) {
				String dateTime = OffsetDateTime.of(
						LocalDateTime.parse(date.getTextContent() + " 00:00:00",
								DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
						ZoneId.systemDefault().getRules().getOffset(Instant.now())).toString();

				date.setTextContent(dateTime);
			}
		}
	}

	/**
	 * Submission files are listed again and paired with versions by index, relying on the same
	 * sorted order used in importDossier; the version folder name, for example "02.00", becomes
	 * the document version tag and path prefix.
	 */
	private Map<String, DOCUMENT_FAMILY> aggregateDocumentFamilies(Path dossierPath, DOSSIER_PROJECT dossierProject) {

		Map<String, DOCUMENT_FAMILY> docFamiliesByCompanyId = new HashMap<>();

		List<Path> submissionFiles = identifySubmissionFiles(dossierPath);

		DOSSIER_VERSION previousDosVersion = null;

		for (int i = 0; i < dossierProject.getVersions().size(); i++) {

			DOSSIER_VERSION dosVersion = dossierProject.getVersions().get(i);

			String dosVerNr = submissionFiles.get(i).getParent().getFileName().toString();

			// Positions are refreshed before the ToC is flattened so the nodes are visited in
			// their current order.
			dosVersion.getToc().refreshPositions();
			List<TOC_NODE> tocNodes = dosVersion.getToc().getFlatTocNodes(true);

			for (TOC_NODE tocNode : tocNodes) {

				prepareTocNodeDocuments(dossierPath, previousDosVersion, dosVerNr, docFamiliesByCompanyId, tocNode);
			}

			previousDosVersion = dosVersion;
		}

		return docFamiliesByCompanyId;
	}

	/**
	 * Checks if document has changed compared with previous version and transforms the path into
	 * an absolute one (relative to the CADDY dossier)
	 */
	private void prepareTocNodeDocuments(
			Path dossierPath,
			DOSSIER_VERSION previousDosVersion,
			String dosVersionNr,
			Map<String, DOCUMENT_FAMILY> docFamiliesByCompanyId,
			TOC_NODE tocNode) {

		// Assignments are copied into a list, updated one by one, and the node's collection is
		// then replaced with a new set built from them instead of being edited during iteration.
		List<DOCUMENT_TOC_ASSIGNMENT> nodeDocAssigns = new ArrayList<>(tocNode.getDocumentAssignments());
		for (DOCUMENT_TOC_ASSIGNMENT nodeDocAssign : nodeDocAssigns) {

			DOCUMENT_VERSION docVersion = insertDocumentInFamily(
					dossierPath,
					dosVersionNr,
					docFamiliesByCompanyId,
					nodeDocAssign.getDocumentVersion());

			// Setting node document status by checking if the document already existed in the previous version
			if (previousDosVersion == null) {
				nodeDocAssign.setStatus(DocumentAssignmentStatus.NEW);
			}
			else if (existsDocumentInPreviousVersion(previousDosVersion, tocNode, docVersion)) {
				nodeDocAssign.setStatus(DocumentAssignmentStatus.NO_CHANGE);
			}
			else {
				nodeDocAssign.setStatus(DocumentAssignmentStatus.NEW);
			}

			nodeDocAssign.setDocumentVersion(docVersion);
		}

		tocNode.setDocumentAssignments(new HashSet<DOCUMENT_TOC_ASSIGNMENT>(nodeDocAssigns));
	}

	/**
	 * Families are keyed by the family company id. The first document seen for an id registers its
	 * own family object; later ones are compared with that family's versions via matches, and a
	 * match returns the existing instance so that identical documents across versions share one
	 * object. Post-processing, including hashing, runs before the comparison even when the result
	 * is then discarded.
	 */
	private DOCUMENT_VERSION insertDocumentInFamily(
			Path dossierPath,
			String dosVersionNr,
			Map<String, DOCUMENT_FAMILY> docFamiliesByCompanyId,
			DOCUMENT_VERSION doc) {

		doc = postprocessDocumentVersion(doc, dossierPath, dosVersionNr);

		DOCUMENT_FAMILY docFam = docFamiliesByCompanyId.get(doc.getFamily().getCompanyId());
		if (docFam != null) {

			DOCUMENT_VERSION matchingDoc = null;
			for (DOCUMENT_VERSION docVer : docFam.getVersions()) {
				if (docVer.matches(doc)) {
					matchingDoc = docVer;
					break;
				}
			}

			if (matchingDoc == null) {
				doc.setFamily(docFam);
				docFam.getVersions().add(doc);
			}
			else {
				doc = matchingDoc;
			}
		}
		else {

			docFam = doc.getFamily();
			docFamiliesByCompanyId.put(doc.getFamily().getCompanyId(), docFam);
		}

		return doc;
	}

	/**
	 * The previous node is the first one whose heading and name both equal this node's; documents
	 * are then compared by title only, not by id, files or MD5.
	 */
	private boolean existsDocumentInPreviousVersion(
			DOSSIER_VERSION previousDosVersion,
			TOC_NODE tocNode,
			DOCUMENT_VERSION docVersion) {

		Optional<TOC_NODE> prevTocNode = previousDosVersion.getToc().getFlatTocNodes()
				.stream()
				.filter(ptn -> ptn.getHeading().equals(tocNode.getHeading())
						&& ptn.getName().equals(tocNode.getName()))
				.findFirst();

		// A node missing from the previous ToC, or one with no documents there, always counts as
		// changed.
		if (!prevTocNode.isPresent() || prevTocNode.get().getDocumentCount() == 0) {
			return false;
		}

		return prevTocNode.get().getDocumentAssignments()
				.stream()
				.anyMatch(pda -> pda.getDocumentVersion().getTitle().equals(docVersion.getTitle()));
	}

	private DOCUMENT_VERSION postprocessDocumentVersion(DOCUMENT_VERSION doc, Path dossierPath, String dosVersionNr) {

		VERSION_STATUS status = new VERSION_STATUS();
		status.setValue(VersionStatus.FROZEN);
		status.setFreezeDate(OffsetDateTime.now());

		// The main file is optional; when present its source is resolved under the dossier folder
		// and, outside test mode, must exist and is hashed.
		if (doc.getMainFile() != null) {
			doc.getMainFile().setSource(
					resolveDocumentSource(dossierPath, dosVersionNr, doc.getMainFile().getSource())
							.toString());

			if (!testMode) {
				Path mainFileSrc = Paths.get(doc.getMainFile().getSource());
				if (!Files.exists(mainFileSrc)) {
					throw new BuilderException(BuilderError.BE_5000_IMPORTER_CADDY, "Main file does not exist <" + mainFileSrc + ">");
				}
				try {
					doc.getMainFile().setMd5(HashUtils.getMd5(mainFileSrc));
				} catch (Exception ex) {
					throw new BuilderException(BuilderError.BE_5000_IMPORTER_CADDY,
							"Could not calculate MD5 for mainFile source <" + mainFileSrc + ">: " + ex.getMessage());
				}
			}
		}

		// Each attachment's title defaults to the file base name and its media type is the
		// extension; a source "docs/report.pdf" gives title "report" and media type "pdf".
		doc.getAttachments().forEach(att -> {

			att.setSource(resolveDocumentSource(dossierPath, dosVersionNr, att.getSource())
					.toString());

			if (StringUtils.isEmpty(att.getTitle())) {
				att.setTitle(FilenameUtils.getBaseName(att.getSource()));
			}

			att.setMediaType(FilenameUtils.getExtension(att.getSource()));

			if (!testMode) {
				Path attSrc = Paths.get(att.getSource());
				if (!Files.exists(attSrc)) {
					throw new BuilderException(BuilderError.BE_5000_IMPORTER_CADDY, "Attachment file does not exist <" + attSrc + ">");
				}
				try {
					att.setMd5(HashUtils.getMd5(attSrc));
				} catch (Exception ex) {
					throw new BuilderException(BuilderError.BE_5000_IMPORTER_CADDY,
							"Could not calculate MD5 for attachment source <" + attSrc + ">: " + ex.getMessage());
				}
			}
		});

		// The version tag is the folder name of the dossier version that introduced this document
		// object.
		doc.setVersionTag(dosVersionNr);

		return doc;
	}

	/**
	 * Sources are resolved under dossier/version and normalized; with dossier "/d" and version
	 * "02.00", source "files/a.pdf" gives "/d/02.00/files/a.pdf", while "../../x" normalizes to
	 * "/x" and is rejected. An absolute source replaces the whole path in resolve and is checked
	 * the same way.
	 */
	private Path resolveDocumentSource(Path dossierPath, String dosVersionNr, String source) {

		Path resolved = dossierPath.resolve(dosVersionNr)
				.resolve(source)
				.normalize();

		if (!resolved.toAbsolutePath().normalize().startsWith(dossierPath.toAbsolutePath().normalize())) {
			throw new BuilderException(BuilderError.BE_5000_IMPORTER_CADDY,
					"Document file is outside of the dossier folder <" + source + ">");
		}

		return resolved;
	}

	/**
	 * A path ending in caddy.xml or main.caddy is treated as a submission file and moved up two
	 * levels; a folder that directly contains either file is treated as a version folder and moved
	 * up one level; any other path is used unchanged.
	 */
	private Path normalizeDossierPath(Path caddyDossier) {

		// - /folder/subfolder/
		// - /folder/subfolder/caddy.xml
		// - /folder/subfolder/01.01/main.caddy
		if (caddyDossier.getFileName().toString().equalsIgnoreCase(CADDY_FILENAME_XML) || caddyDossier.getFileName().toString().equalsIgnoreCase(CADDY_FILENAME_MAIN)) {
			caddyDossier = caddyDossier.getParent().getParent();
		}
		else if (Files.exists(caddyDossier.resolve(CADDY_FILENAME_XML)) || Files.exists(caddyDossier.resolve(CADDY_FILENAME_MAIN))) {
			caddyDossier = caddyDossier.getParent();
		}

		return caddyDossier;
	}

	/**
	 * Only directories named exactly two digits, a dot and two digits count as version folders;
	 * sorting by path is numeric order for these fixed-width names. In each folder main.caddy wins
	 * over caddy.xml, and folders holding neither are dropped silently, so an exception comes only
	 * when no folder or no file is found.
	 */
	private List<Path> identifySubmissionFiles(Path caddyDossier) {

		List<Path> submissionDirs;
		try (Stream<Path> files = Files.list(caddyDossier)) {
			// Sorted so that the version folders are processed in ascending order
			submissionDirs = files
					.filter(path -> Files.isDirectory(path) && path.getFileName().toString().matches("[0-9]{2}\\.[0-9]{2}"))
					.sorted()
					.collect(Collectors.toList());
		} catch (IOException ex) {
			throw new BuilderException(BuilderError.BE_5000_IMPORTER_CADDY,
					ex, "Could not identify CADDY version folders in path <" + caddyDossier + ">: " + ex.getMessage());
		}

		if (submissionDirs.isEmpty()) {
			throw new BuilderException(BuilderError.BE_5000_IMPORTER_CADDY, "no CADDY version folders present in path <" + caddyDossier + ">");
		}

		List<Path> submissionFiles = submissionDirs.stream()
				.map(subDir -> {

					if (Files.isRegularFile(subDir.resolve(CADDY_FILENAME_MAIN))) {
						return subDir.resolve(CADDY_FILENAME_MAIN);
					}
					else if (Files.isRegularFile(subDir.resolve(CADDY_FILENAME_XML))) {
						return subDir.resolve(CADDY_FILENAME_XML);
					}
					else {
						return null;
					}
				})
				.collect(Collectors.toList());

		submissionFiles.removeIf(subFile -> subFile == null);

		if (submissionFiles.isEmpty()) {
			throw new BuilderException(BuilderError.BE_5000_IMPORTER_CADDY, "no CADDY submission files present in path <" + caddyDossier + ">");
		}

		return submissionFiles;
	}
}
