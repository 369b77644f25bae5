package eu.quasarel.esub.builder.publisher.caddy;

import static eu.quasarel.esub.builder.BuilderConstants.CFG_PUBLICATION_DEBUG_OUTPUT;

import eu.quasarel.esub.builder.domain.document.ATTACHMENT;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_TOC_ASSIGNMENT;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_VERSION;
import eu.quasarel.esub.builder.domain.document.DocumentAssignmentStatus;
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
import eu.quasarel.esub.builder.util.XSLTUtil;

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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.enterprise.context.ApplicationScoped;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FilenameUtils;
import org.jboss.logging.Logger;

/**
 * Publishes a dossier version in the Caddy XML layout. A Caddy-specific metamodel XML is
 * marshalled, then transformed with XSLT, and the result is written as caddy.xml and main.caddy.
 * Document and attachment files are copied into standard or confidential subfolders when
 * requested.
 */
@ApplicationScoped
public class CaddyPublisher extends GenericPublisher {

	private static final Logger logger = Logger.getLogger(CaddyPublisher.class);
	
	private static final String CADDY_SPEC_VERSION = "03.08.01";
	
	private static final String CADDY_STANDARD_DIR = "standard";
	private static final String CADDY_CONFIDENTIAL_DIR = "confidential";
	private static final String CADDY_DOCUMENT_DIR = "documents";
	private static final String CADDY_ATTACHMENT_DIR = "attachments";
	
	private static final String CADDY_FILENAME = "caddy.xml";
	
	private static final String CADDY_PUBLISH_XSLT = "publish/caddy.xslt";
	private static final String CADDY_HTML_RENDITION = "caddy.html";
	
	public CaddyPublisher() {
		super();
		
		format = PublicationFormat.CADDY_XML;
		renditionHtml = CADDY_HTML_RENDITION;
	}
	
	@Override
	public PUBLICATION getEmptyPublication(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion) {
		PUBLICATION publication = new PUBLICATION();
		
		publication.setDossierVersion(dosVersion);

		// Set the initial values for this empty publication
		publication.setFormat(PublicationFormat.CADDY_XML);
		publication.setFormatVersion(CADDY_SPEC_VERSION);
		publication.setType(getPublicationType(dosProj));
		publication.setVersionNumber(getPublicationVersionNumber(dosVersion.getHeader().getVersionNumber()));
		publication.setStatus(PublicationStatus.EMPTY);

		return publication;
	}

	/**
	 * Maps an internal version number to the Caddy label. For example, 1 gives "01.00" and 12
	 * gives "01.11". Only the minor part varies, and it is zero-padded to two digits, so 101 gives
	 * "01.100".
	 */
	@Override
	public String getPublicationVersionNumber(int versionNr) {
		// Versions start with '01.00'
		return String.format("01.%02d", versionNr - 1);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public PublishResult publish(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion, PUBLICATION pub, PublicationStatus status, PublishOptions options) {

		try {
						
			// Collect previous versions
			List<DOSSIER_VERSION> previousVersions = new ArrayList<>();
			// Only versions with a strictly lower number count as history. Each one is
			// deserialized afresh, so the history walk never touches cached metamodels. The list
			// keeps the order of getVersions(). The search in findFirstDocumentAssignment treats
			// index 0 as the earliest version.
			for(DOSSIER_VERSION dosVer:dosProj.getVersions()) {
				if(dosVer.getHeader().getVersionNumber() < dosVersion.getHeader().getVersionNumber()) {
					previousVersions.add(dosVer.deserializeMetamodel().getVersions().get(0));
				}
			}
			
			// Be aware that we do not modifiy the input metamodel since it is stored in the persistent layer
			//  and cached in the dossiers property. Therefore we derseralize a new one and use that within
			//  the publishing process.
			DOSSIER_PROJECT pubProjVersion = dosVersion.deserializeMetamodel();
			DOSSIER_VERSION pubVersion = pubProjVersion.getVersions().get(0);
			
			// Clearing happens on the freshly deserialized copy, not on the persisted metamodel.
			if(!options.isOverwrite()) {
				// Clear all previous publications on both, project and version. Be careful, this means that it is not possible to publish
				//	a released project version twice! 
				clearPublication(pubProjVersion, pubVersion);
			}
			
			// Create root publications directory and define temporary output pfad
			Path publishPath = createPublishPath(pubProjVersion, pubVersion);
		
			// Attach the publication to the dossier version
			pub.setPublicationDate(OffsetDateTime.now());
			pub.setStatus(status);
			// The version must carry exactly this one publication, so the marshalled XML describes
			// only it.
			pubVersion.getPublications().clear();
			pubVersion.getPublications().add(pub);
			
			// The status is set just above, so this check sees the status passed in, not the
			// publication's previous one.
			if(PublicationStatus.DRAFT.equals(pub.getStatus())) {
				pubVersion.getHeader().setVersionTitle(pubVersion.getHeader().getVersionTitle() + " - DRAFT - DO NOT SUBMIT");
			}

			CaddyPublicationContainer pubContainer = new CaddyPublicationContainer();
			
			// Define publication meta data
			pubContainer.setProject(pubProjVersion);
			pubContainer.setTocIds(buildPersistentTocIds(pubVersion));
			pubContainer.setDocumentTocEntries(buildDocumentTocEntries(pubVersion, previousVersions));
			pubContainer.setFileSources(buildFileSources(pubVersion, previousVersions));

			// Marshall this information to an XML file
			Path versionMetaFile = publishPath.resolve("dossier-version.xml");
			
			JAXBContext jaxbContext = JAXBContext.newInstance(CaddyPublicationContainer.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			// This intermediate XML is the XSLT input. It must be fully written before the
			// StreamSource below reads it back from disk.
			jaxbMarshaller.marshal(pubContainer, versionMetaFile.toFile());

			// Perform the transformation of the metamodel XML to Caddy using XSLT
			Source xmlDoc = new StreamSource(versionMetaFile.toString());

			ByteArrayOutputStream byteOut = XMLHelper.transformXSL(CADDY_PUBLISH_XSLT, xmlDoc);
			
			// Finally, safe the generated Caddy document to the dossier version directory. This 
			//	will not safe the resulting XML directly, but instead created two files:
			//    caddy.xml - As the name indicates 
			//    main.caddy - This file is identical
			
			// Delete the metamodel XML in case we should not keep it
			if(!Boolean.parseBoolean(cfgProperties.getProperty(CFG_PUBLICATION_DEBUG_OUTPUT, "false"))) {
				try {
					Files.delete(versionMetaFile);
				} catch(Exception ex) {
					logger.warn("Could not delete publication meta file <"+versionMetaFile+">:"+ex.getMessage());
				}
			}
						
			Path caddyFile = publishPath.resolve(CADDY_FILENAME);
			try(OutputStream caddyStream = new FileOutputStream(caddyFile.toFile())) {
				byteOut.writeTo(caddyStream);
			}
			
			// Generate main.caddy file
			caddyFile = publishPath.resolve("main.caddy");
			// main.caddy gets the same bytes as caddy.xml. From here on, caddyFile points at
			// main.caddy, so the rendition and the result use that file.
			try(OutputStream caddyStream = new FileOutputStream(caddyFile.toFile())) {
				byteOut.writeTo(caddyStream);
			}
			
			// Publish all document and attachments to caddy file structure
			if(options.isWithDocuments()) {
				createDocumentDirectories(publishPath);
				
				for(DOCUMENT_VERSION docVer:pubVersion.getAllDocuments()) {
					if(docVer.getMainFile() != null) {
						Path srcPath = Paths.get(docVer.getMainFile().getSource());
						// Targets are relative paths such as "../01.00/standard/documents/...". A
						// file first published in an earlier version resolves into that version's
						// folder. The notExists check then skips copying it again.
						Path tgtPath = publishPath.resolve(pubContainer.getFileSources().get(docVer.getMainFile().getId()));
						if(Files.notExists(tgtPath)) {
							Files.copy(srcPath, tgtPath);
						}
					}
					for(ATTACHMENT att:docVer.getAttachments()) {
						Path srcPath = Paths.get(att.getSource());
						Path tgtPath = publishPath.resolve(pubContainer.getFileSources().get(att.getId()));
						if(Files.notExists(tgtPath)) {
							Files.copy(srcPath, tgtPath);
						}
					}
				}
			}
			
			// Render HTML view
			createRendition(RENDITION_HTML, caddyFile, CADDY_HTML_RENDITION);
			
			// Return files to be consumed
			return new PublishResult(pub, versionMetaFile, caddyFile);
			
		} catch(Exception ex) {
			throw new BuilderException(BuilderError.BE_6000_PUBLISH, ex, ex.getMessage());
		}
	}
		
	/**
	 * Builds one entry per document assignment, keyed by assignment id. The node number is the TOC
	 * node name plus a 1-based, two-digit position. For example, node "3.1" at position 0 gives
	 * "3.1/01".
	 */
	private Map<UUID,CaddyDocumentTocEntry> buildDocumentTocEntries(DOSSIER_VERSION pubVersion, List<DOSSIER_VERSION> previousVersions) {
		Map<UUID,CaddyDocumentTocEntry> docTocEntries = new HashMap<>();
			
		pubVersion.getToc().getDocumentAssignmentsTree().forEach(dta -> {
			CaddyDocumentTocEntry tocEntry  = new CaddyDocumentTocEntry();
			
			tocEntry.setNodeNumber(dta.getTocNode().getName() + "/" + String.format("%02d", dta.getPosition() + 1));
			
			String docTocPath = dta.getTocNode().getPathName() + "/" + tocEntry.getNodeNumber();
			
			// Ids come from path strings, not from internal UUIDs. An unchanged TOC path and
			// document therefore give the same value in every version.
			tocEntry.setNodeId(XSLTUtil.getUUID(docTocPath));
			tocEntry.setDocId(XSLTUtil.getUUID(docTocPath + "/" + dta.getDocumentVersion().getId()));
			
			docTocEntries.put(dta.getId(), tocEntry);
		});
		
		Map<UUID,String> addedVersions = buildAddedVersions(pubVersion, previousVersions);
		// Assignments with no history entry get null added and changed versions.
		docTocEntries.keySet().forEach(dtaId -> docTocEntries.get(dtaId).setAddedVersion(addedVersions.get(dtaId)));
		
		Map<UUID,String> changedVersions = buildChangedVersions(pubVersion, previousVersions);
		docTocEntries.keySet().forEach(dtaId -> docTocEntries.get(dtaId).setChangedVersion(changedVersions.get(dtaId)));
		
		return docTocEntries;
	}

	/**
	 * <p>Creates a mapping (map) of internal TOC node ids to persitent TOC node id. Such an
	 *  persitent TOC node id is generated on the node path in the caddy directory.</p>
	 *  
	 * @param pubVersion	The (publication) dossier version
	 * @return				A map of persitent TOC node identifier
	 */
	private Map<UUID, UUID> buildPersistentTocIds(DOSSIER_VERSION pubVersion) {
		Map<UUID,UUID> persistentTocIds = new HashMap<>();
		
		pubVersion.getToc().getFlatTocNodes().forEach(node -> {
			persistentTocIds.put(node.getId(), XSLTUtil.getUUID(node.getPathName()));
		});
				
		return persistentTocIds;		
	}
	
	
	
	/**
	 * For each current assignment, finds the version in which the document first appeared, and
	 * returns it as a Caddy version label. Assignments whose origin cannot be traced get no entry.
	 */
	private Map<UUID,String> buildAddedVersions(DOSSIER_VERSION pubVersion, List<DOSSIER_VERSION> previousVersions) {
		
		// Pre-build document assignments mapping for all previous versions. This is a map between the
		//	version id and the mapping of dossier asignment path (toc/doc) to the document assignment
		//	of this previous version.
		Map<UUID,Map<String,DOCUMENT_TOC_ASSIGNMENT>> docAssignsByVersion = collectDocumentAssignmentsByVersions(previousVersions);
		
		Map<UUID,String> addedVersions = new HashMap<>();
		
		// Go through all document assignments in the current version
		for(DOCUMENT_TOC_ASSIGNMENT docAssign:pubVersion.getToc().getDocumentAssignmentsTree()) {
			
			// Lookup first occurance of this document
			DOCUMENT_TOC_ASSIGNMENT addedDocAssign = findFirstDocumentAssignment(docAssign, previousVersions, docAssignsByVersion);
				
			if(addedDocAssign != null) {
				// The version is read from the found assignment's own dossier version. When the
				// assignment is itself the origin, this is the version being published.
				addedVersions.put(docAssign.getId(), getPublicationVersionNumber(addedDocAssign.getTocNode().getToc().getDossierVersion().getHeader().getVersionNumber()));
			}
		}
					
		return addedVersions;
	}
	
	/**
	 * Recursive search. It returns the assignment where the document first appeared, or null. A
	 * REPLACE status hops to the assignment it replaced, in an earlier version, and the search
	 * continues from there.
	 */
	private DOCUMENT_TOC_ASSIGNMENT findFirstDocumentAssignment(DOCUMENT_TOC_ASSIGNMENT searchDocAssign, List<DOSSIER_VERSION> previousVersions, 
																Map<UUID,Map<String, DOCUMENT_TOC_ASSIGNMENT>> docAssignsByVersion) {
		
		// All valid assignments (e.g. not retired) marked as new or new document are not expected to be existing in previous versions, we can directly
		//	stop the search. Same is valid in case the previous status is unknown (which is normally the case with legacy data). 
		if(DocumentAssignmentStatus.NEW.equals(searchDocAssign.getStatus()) || 
		   DocumentAssignmentStatus.UNKNOWN.equals(searchDocAssign.getPreviousStatus())) {
			return searchDocAssign;
		} else
		// Is the document marked as replace in the current version? In this case it is mandatory that 
		//	the document assignment must be present in at least one previous version (we assume the data is valid). We 
		//	just search for the assignment that is replaced and continue to search it for its first occurance
		if(DocumentAssignmentStatus.REPLACE.equals(searchDocAssign.getStatus())) {
			// A replacement in the current version can only replace something in the latest
			// previous version, which is the last index.
			return getReplacedDocumentAssignment(searchDocAssign, previousVersions, previousVersions.size() - 1, docAssignsByVersion);
		} else {
			// In this case we search for an occurance, version by version, in the order of the previous versions.
			String docPath = searchDocAssign.getTocNode().getPathName() + "/" + searchDocAssign.getDocumentVersion().getId();
			for(int versionIndex = 0;versionIndex<previousVersions.size();versionIndex++) {
				DOSSIER_VERSION prevVersion = previousVersions.get(versionIndex);
			
				// The map holds an entry for every previous version, so the version lookup never
				// yields null; only the path lookup can miss.
				DOCUMENT_TOC_ASSIGNMENT foundDocAssign = docAssignsByVersion.get(prevVersion.getId()).get(docPath);
				if(foundDocAssign != null) {
					// If we found the document assignment *and* it is marked as NEW then we are done since this is 
					//	indeed the first occurance.
					if(DocumentAssignmentStatus.NEW.equals(foundDocAssign.getStatus())) {
						return foundDocAssign;
					} else 
					// If the search document assignment has been replaced we have to continue the search on the occurance
					//	that has been replaced by this assignment
					if(DocumentAssignmentStatus.REPLACE.equals(foundDocAssign.getStatus())) {
						
						// If we have found the replace document assignment in the first version we can immediately stop
						//	searching, since you cannot replace a document in the "non existing version"
						if(versionIndex == 0) {
							return null;
						}
						// The replaced assignment is looked up one version earlier than the
						// version where the REPLACE was found.
						return getReplacedDocumentAssignment(foundDocAssign, previousVersions, versionIndex - 1, docAssignsByVersion);
					}
				}
			}
		}
		
		// If we cannot find the document (or for what ever reason) return null.
		return null;
	}
	
	/**
	 * Finds what searchDocAssign replaced in the version at previousVersionIndex, then restarts
	 * the first-occurrence search from it.
	 */
	private DOCUMENT_TOC_ASSIGNMENT getReplacedDocumentAssignment(DOCUMENT_TOC_ASSIGNMENT searchDocAssign, List<DOSSIER_VERSION> previousVersions, int previousVersionIndex, 
																  Map<UUID,Map<String, DOCUMENT_TOC_ASSIGNMENT>> docAssignsByVersion) {
		
		// Find the replaced document assignment by searching in the previous version
		String tocPathName = searchDocAssign.getTocNode().getPathName();
		
		Optional<DOCUMENT_TOC_ASSIGNMENT> replacedDocAssign = findReplacedDocumentAssignment(previousVersions.get(previousVersionIndex), tocPathName,
																						   searchDocAssign.getDocumentVersion());
		if(replacedDocAssign.isPresent()) {
			return findFirstDocumentAssignment(replacedDocAssign.get(), previousVersions, docAssignsByVersion);
		} else {
			return null;
		}
	}
	
	/**
	 * A replaced assignment is matched on the same TOC path and the same document family, not the
	 * same document version, because a replacement brings in a new version of the family. Retired
	 * assignments are excluded. If several match, the first in tree order wins.
	 */
	private Optional<DOCUMENT_TOC_ASSIGNMENT> findReplacedDocumentAssignment(DOSSIER_VERSION previousVersion, String tocPathName,
																	  		 DOCUMENT_VERSION replaceDocVersion) {
		
		return previousVersion.getToc().getDocumentAssignmentsTree().stream()
			// Step 1, the same TOC node
			.filter(dta -> tocPathName.equals(dta.getTocNode().getPathName()))
			// Step 2, a document of the same family
			.filter(dta -> dta.getDocumentVersion().getFamily().getId().equals(replaceDocVersion.getFamily().getId()) && 
						   !DocumentAssignmentStatus.RETIRED.equals(dta.getStatus()))
			.findFirst();
	}

	/**
	 * For each current assignment, finds the latest version in which its status changed, meaning
	 * it was retired or replaced. Assignments that are new, or have an unknown previous status,
	 * get no entry.
	 */
	private Map<UUID,String> buildChangedVersions(DOSSIER_VERSION pubVersion, List<DOSSIER_VERSION> previousVersions) {
		
		Map<UUID, Map<String, DOCUMENT_TOC_ASSIGNMENT>> docAssignsByVersion = collectDocumentAssignmentsByVersions(previousVersions);
		
		// Sort the previous versions from newest to oldest
		List<DOSSIER_VERSION> descPrevVersions = previousVersions
									    .stream()
									    .sorted((dv1, dv2) -> {
									    	// Sorted newest first, so the first change found going
									    	// backwards is the most recent one.
									    	return Integer.compare(dv2.getHeader().getVersionNumber(), dv1.getHeader().getVersionNumber());
									    }).collect(Collectors.toList());
		
		Map<UUID,String> changedVersions = new HashMap<>();
		
		// Go through each document assignment in the current version and search the first assignment that has
		//	a state change.
		for(DOCUMENT_TOC_ASSIGNMENT docAssign:pubVersion.getToc().getDocumentAssignmentsTree()) {
			// Ignore all document assignments that are new in this version or have an unknown previous status
			if(DocumentAssignmentStatus.NEW.equals(docAssign.getStatus()) || DocumentAssignmentStatus.UNKNOWN.equals(docAssign.getPreviousStatus())) {
				continue;
			}
			
			// First check if the document assignment has a change in the current version (means a retire
			//	or a replace). If it contains a change then the history search is finished again
			if(hasStatusChanged(docAssign)) {
				changedVersions.put(docAssign.getId(), getPublicationVersionNumber(pubVersion.getHeader().getVersionNumber()));
				continue;
			}
			
			String docPath = docAssign.getTocNode().getPathName() + "/" + docAssign.getDocumentVersion().getId();
			
			// If none is found, start searching the assignment in the previous version 
			for(DOSSIER_VERSION prevVersion:descPrevVersions) {
				DOCUMENT_TOC_ASSIGNMENT prevDocAssign = docAssignsByVersion.get(prevVersion.getId()).get(docPath);
		
				// The document is absent at this path in that version, so its unbroken history
				// ends here and older versions are not looked at.
				if(prevDocAssign == null) {
					break;
				} else
				if(hasStatusChanged(prevDocAssign)) {
					changedVersions.put(docAssign.getId(), getPublicationVersionNumber(prevVersion.getHeader().getVersionNumber()));
					break;
				}
			}
		}
		
		return changedVersions;
	}
	
	/**
	 * Maps each previous version id to its assignments, keyed by "tocPath/documentVersionId". If
	 * two assignments share that key within one version, the later one in tree order overwrites
	 * the earlier.
	 */
	private Map<UUID,Map<String,DOCUMENT_TOC_ASSIGNMENT>> collectDocumentAssignmentsByVersions(List<DOSSIER_VERSION> previousVersions) {
		
		// Collect all document assignments by version
		Map<UUID, Map<String, DOCUMENT_TOC_ASSIGNMENT>> docAssignsByVersion = new HashMap<>();
		for(DOSSIER_VERSION prevVersion:previousVersions) {
			docAssignsByVersion.put(prevVersion.getId(), new HashMap<>());
			
			for(DOCUMENT_TOC_ASSIGNMENT docAssign:prevVersion.getToc().getDocumentAssignmentsTree()) {
				String docPath = docAssign.getTocNode().getPathName() + "/" + docAssign.getDocumentVersion().getId();	
			
				docAssignsByVersion.get(prevVersion.getId()).put(docPath, docAssign);
			}
		}
		
		return docAssignsByVersion;
	}
	
	private boolean hasStatusChanged(DOCUMENT_TOC_ASSIGNMENT docAssign) {
		
		// A retirement counts only in the version where it first happens, meaning it was not
		// already retired before. Every REPLACE counts.
		return ((DocumentAssignmentStatus.RETIRED.equals(docAssign.getStatus()) && !DocumentAssignmentStatus.RETIRED.equals(docAssign.getPreviousStatus())) || 
				DocumentAssignmentStatus.REPLACE.equals(docAssign.getStatus()));
	}
	
	/**
	 * Maps every main file and attachment id in this version to its relative path inside the Caddy
	 * structure. A file keeps pointing to the folder of the earliest version it appeared in. For
	 * example, a main file first seen in version 1 and published again in version 3 gives
	 * "../01.00/standard/documents/<id>_<name>".
	 */
	public Map<UUID,String> buildFileSources(DOSSIER_VERSION dosVersion, List<DOSSIER_VERSION> previousVersions) {
		// Collect all document assignments of the current version
		List<DOCUMENT_TOC_ASSIGNMENT> docAssigns = new ArrayList<>();
		for(TOC_NODE tocNode:dosVersion.getToc().getNodes()) {
			docAssigns.addAll(tocNode.getDocumentAssignmentsTree());			
		}

		// First generate two maps that map a file id to the version where it occurs first, both for main and attachments
		Map<UUID,Integer> mainFileOccurances = new HashMap<>();
		Map<UUID,Integer> attachmentOccurances = new HashMap<>();
		// Iteration follows the order of previousVersions, and only the first sighting of an id is
		// kept.
		for(DOSSIER_VERSION previousVersion:previousVersions) {
			for(DOCUMENT_VERSION docVersion:previousVersion.getAllDocuments()) {
				if(docVersion.getMainFile() != null && !mainFileOccurances.containsKey(docVersion.getMainFile().getId())) {
					mainFileOccurances.put(docVersion.getMainFile().getId(), previousVersion.getHeader().getVersionNumber());
				}
				
				for(ATTACHMENT att:docVersion.getAttachments()) {
					if(!attachmentOccurances.containsKey(att.getId())) {
						attachmentOccurances.put(att.getId(), previousVersion.getHeader().getVersionNumber());
					}
				}
			}		
		}
		
		Map<UUID,String> fileSources = new HashMap<>();
		
		// For each document defined in the current version, we define the main and attachment path within the caddy publication
		for(DOCUMENT_TOC_ASSIGNMENT docAssign:docAssigns) {

			DOCUMENT_VERSION docVer = docAssign.getDocumentVersion();
			
			if(docVer.getMainFile() != null) {
				Integer fileDocVersionNr = mainFileOccurances.get(docVer.getMainFile().getId()); 
				if(fileDocVersionNr == null) {
					// Files not seen before live in the folder of the version being published.
					fileDocVersionNr = dosVersion.getHeader().getVersionNumber();
				}
				
				// The file id prefix keeps the names unique even when two sources share a file
				// name.
				String filename = FilenameUtils.getName(docVer.getMainFile().getSource());

				String publishSource = new StringBuilder()
										.append("../")
										.append(getPublicationVersionNumber(fileDocVersionNr))
										.append("/")
										.append(docVer.isConfidential() ? CADDY_CONFIDENTIAL_DIR : CADDY_STANDARD_DIR)
										.append("/")
										.append(CADDY_DOCUMENT_DIR)
										.append("/")
										.append(docVer.getMainFile().getId())
										.append("_")
										.append(filename)
										.toString();
				fileSources.put(docVer.getMainFile().getId(), publishSource);
			}
			
			for(ATTACHMENT att:docVer.getAttachments()) {
				Integer fileDocVersionNr = attachmentOccurances.get(att.getId()); 
				if(fileDocVersionNr == null) {
					fileDocVersionNr = dosVersion.getHeader().getVersionNumber();
				}

				String attFilename = FilenameUtils.getName(att.getSource());
						
				String attPublishSource = new StringBuilder()
											.append("../")
											.append(getPublicationVersionNumber(fileDocVersionNr))
											.append("/")
											.append(docVer.isConfidential() ? CADDY_CONFIDENTIAL_DIR : CADDY_STANDARD_DIR)
											.append("/")
											.append(CADDY_ATTACHMENT_DIR)
											.append("/")
											.append(att.getId())
											.append("_")
											.append(attFilename)
											.toString();
				fileSources.put(att.getId(), attPublishSource);
			}
		}
		
		return fileSources;
	}

	/** Creates the caddy document directories. We always create the directories 
	 *   even if they are empty.
	 */
	private void createDocumentDirectories(Path publishPath) throws IOException {
		Path stdDir = publishPath.resolve(CADDY_STANDARD_DIR);
		Files.createDirectories(stdDir.resolve(CADDY_DOCUMENT_DIR));
		Files.createDirectories(stdDir.resolve(CADDY_ATTACHMENT_DIR));		
		
		Path confDir = publishPath.resolve(CADDY_CONFIDENTIAL_DIR);
		Files.createDirectories(confDir.resolve(CADDY_DOCUMENT_DIR));
		Files.createDirectories(confDir.resolve(CADDY_ATTACHMENT_DIR));				
	}

	@Override
	public Path getPublishFilePath(DOSSIER_PROJECT dosProj, DOSSIER_VERSION dosVersion) throws IOException {
		return getPublishPath(dosProj, dosVersion).resolve(CADDY_FILENAME);
	}
	
}
