/*
 * Builds sample publishing data through the injected resources: document families whose versions
 * point at one configured dummy file, a dossier project with a version header, and a custom TOC
 * whose nodes hold document assignments. Each scenario creates families and versions first, then
 * the project, then a TOC linked to the dossier version, and saves the project last. The instances
 * returned by create and update replace the local ones as it goes. The incremental scenario also
 * locks and freezes the first version, creates a second one and edits the documents in its TOC.
 */
package eu.quasarel.esub.builder.debug;

import static eu.quasarel.esub.builder.BuilderConstants.CFG_TEST_DUMMYFILE;

import eu.quasarel.esub.builder.domain.VERSION_STATUS;
import eu.quasarel.esub.builder.domain.VersionStatus;
import eu.quasarel.esub.builder.domain.document.ATTACHMENT;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_FAMILY;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_TOC_ASSIGNMENT;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_VERSION;
import eu.quasarel.esub.builder.domain.document.DocumentAssignmentStatus;
import eu.quasarel.esub.builder.domain.document.DocumentFamilyResource;
import eu.quasarel.esub.builder.domain.document.MAIN_FILE;
import eu.quasarel.esub.builder.domain.dossier.DOSSIER_PROJECT;
import eu.quasarel.esub.builder.domain.dossier.DOSSIER_VERSION;
import eu.quasarel.esub.builder.domain.dossier.DossierProjectResource;
import eu.quasarel.esub.builder.domain.dossier.DossierVersionResource;
import eu.quasarel.esub.builder.domain.dossier.header.DOSSIER_HEADER;
import eu.quasarel.esub.builder.domain.picklist.PicklistController;
import eu.quasarel.esub.builder.domain.picklist.PicklistEntityValue;
import eu.quasarel.esub.builder.domain.picklist.PicklistValue;
import eu.quasarel.esub.builder.domain.toc.TOC;
import eu.quasarel.esub.builder.domain.toc.TOC_NODE;
import eu.quasarel.esub.builder.domain.toc.TocNodeResource;
import eu.quasarel.esub.builder.domain.toc.TocResource;
import eu.quasarel.esub.builder.util.HashUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.commons.configuration2.Configuration;

@Dependent
public class DebugController {
	
	/**
	 * Source of the dummy file path that every created main file and attachment refers to.
	 */
	@Inject private Configuration cfg;
	@Inject
	private DocumentFamilyResource docFamRes;
	@Inject
	private DossierProjectResource dosProjRes;
	@Inject
	private TocResource tocRes;
	@Inject
	private TocNodeResource tocNodeRes;
	/**
	 * Picklists are read by name and their values by index, so APPLICATION_TYPE, REGULATORY_TYPE
	 * and COUNTRY need at least one value and FILE_TYPE at least two.
	 */
	@Inject
	private PicklistController plCtrl;
	
	
	/**
	 * Ends with two families, the second one's version flagged confidential, and one dossier
	 * version whose TOC has node 0 holding both versions at positions 0 and 1, and node 1 holding
	 * the first version again at position 0.
	 */
	public void createSimplePublishScenario() throws Exception {
		// 1. Create Document Family - Standard
		DOCUMENT_FAMILY docFam0 = createDocumentFamily();
		DOCUMENT_VERSION docVer0 = createDocumentVersion(docFam0);
				
		// 2. Create Document Family - Confidential
		DOCUMENT_FAMILY docFam1 = createDocumentFamily();
		DOCUMENT_VERSION docVer1 = createDocumentVersion(docFam1);
		docVer1.setConfidential(true);
		docFam1 = docFamRes.update(docFam1);
	
		// Create Project
		DOSSIER_PROJECT dosProj = new DOSSIER_PROJECT();
		dosProj.setCompanyId("SimpleDossierProject");
		dosProj.setTitle("SimpleDossierTitle");
		dosProj.setTocSource("Custom");
		dosProj.setApplicationType(new PicklistEntityValue(plCtrl.get("APPLICATION_TYPE").getValues().get(0)));
		dosProj.setRegulatoryType(new PicklistEntityValue(plCtrl.get("REGULATORY_TYPE").getValues().get(0)));
		dosProj.setRapporteur(new PicklistEntityValue(plCtrl.get("COUNTRY").getValues().get(0)));
		// The project is created before its version is attached, and the returned instance is the
		// one the version points to.
		dosProj = dosProjRes.create(dosProj);

		
		DOSSIER_HEADER dosHeader = new DOSSIER_HEADER();
		dosHeader.setVersionNumber(1);
		dosHeader.setVersionTitle("SimpleDossierVersion");
		DOSSIER_VERSION dosVer = new DOSSIER_VERSION();
		dosVer.setProject(dosProj);
		dosVer.setStatus(new VERSION_STATUS());
		dosVer.setHeader(dosHeader);
		// The versions list is replaced by a new one holding only this version before the count is
		// refreshed.
		List<DOSSIER_VERSION> versions = new ArrayList<>();
		versions.add(dosVer);
		dosProj.setVersions(versions);
		
		dosProj.refreshVersionCount();

		// Create TOC
		TOC toc = TOC.getCustom();
		toc.setName("Custom");
		List<TOC_NODE> nodes = new ArrayList<>();
		nodes.add(createTocNode(toc, 0));
		nodes.add(createTocNode(toc, 1));
		toc.setNodes(new LinkedHashSet<>(nodes));		
		toc.setDossierVersion(dosVer);
		// Assignments are attached before tocRes.create, so they are part of the object graph
		// handed to it.
		addDoc2Toc(nodes.get(0), docVer0);
		addDoc2Toc(nodes.get(0), docVer1);
		addDoc2Toc(nodes.get(1), docVer0);
		toc = tocRes.create(toc);
		dosVer.setToc(toc);
		
		dosProj = dosProjRes.update(dosProj);
	}

	/**
	 * Prepares a two-version dossier: the first version holds docVer0, docVer1_0 and docVer2 in
	 * one node and is frozen; in the second, docFam1 moves to docVer1_1, docFam2 is dropped and
	 * the confidential docVer3 is added, while docVer0 stays.
	 */
	public void createIncrementalPublishScenario() throws Exception {
		// 1. Create Document Family - Standard
		DOCUMENT_FAMILY docFam0 = createDocumentFamily();
		DOCUMENT_VERSION docVer0 = createDocumentVersion(docFam0);

		// 2. Create Document Family - Additional inactive version
		DOCUMENT_FAMILY docFam1 = createDocumentFamily();
		DOCUMENT_VERSION docVer1_0 = createDocumentVersion(docFam1);
		DOCUMENT_VERSION docVer1_1 = createDocumentVersion(docFam1);
		
		// 3. Create Document Family - Will be removed
		DOCUMENT_FAMILY docFam2 = createDocumentFamily();
		DOCUMENT_VERSION docVer2 = createDocumentVersion(docFam2);
				
		// 4. Create Document Family - Will be added
		DOCUMENT_FAMILY docFam3 = createDocumentFamily();
		DOCUMENT_VERSION docVer3 = createDocumentVersion(docFam3);
		docVer3.setConfidential(true);
		docFam3 = docFamRes.update(docFam3);


		// 5. Create Dossier
		DOSSIER_PROJECT dosProj = new DOSSIER_PROJECT();
		dosProj.setCompanyId("IncrementalDossierProject");
		dosProj.setTitle("IncrementalDossierTitle");
		dosProj.setTocSource("Custom");
		dosProj.setApplicationType(new PicklistEntityValue(plCtrl.get("APPLICATION_TYPE").getValues().get(0)));
		dosProj.setRegulatoryType(new PicklistEntityValue(plCtrl.get("REGULATORY_TYPE").getValues().get(0)));
		dosProj.setRapporteur(new PicklistEntityValue(plCtrl.get("COUNTRY").getValues().get(0)));
		dosProj = dosProjRes.create(dosProj);
		
		DOSSIER_HEADER dosHeader0 = new DOSSIER_HEADER();
		dosHeader0.setVersionNumber(1);
		dosHeader0.setVersionTitle("IncrementalDossierVersion");
		DOSSIER_VERSION dosVer0 = new DOSSIER_VERSION();
		dosVer0.setProject(dosProj);
		dosVer0.setStatus(new VERSION_STATUS());
		dosVer0.setHeader(dosHeader0);
		
		TOC toc0 = TOC.getCustom();
		toc0.setName("Custom");
		List<TOC_NODE> nodes0 = new ArrayList<>();
		nodes0.add(createTocNode(toc0, 0));
		toc0.setNodes(new LinkedHashSet<>(nodes0));
		toc0.setDossierVersion(dosVer0);
		addDoc2Toc(nodes0.get(0), docVer0);
		addDoc2Toc(nodes0.get(0), docVer1_0);
		addDoc2Toc(nodes0.get(0), docVer2);
		toc0 = tocRes.create(toc0);
		dosVer0.setToc(toc0);
		
		// Here the version is appended to the project's existing list rather than replacing it.
		dosProj.getVersions().add(dosVer0);
		dosProj.refreshVersionCount();
		dosProj = dosProjRes.update(dosProj);
		DossierVersionResource dosVerCtrl = dosProjRes.getDosVersionRes(dosProj.getId());
		
		// Lock the version, then freeze it
		dosVerCtrl.requestStatusChangeById(dosVer0.getId(), VersionStatus.LOCKED);
		dosVerCtrl.requestStatusChangeById(dosVer0.getId(), VersionStatus.FROZEN);
		
		
		// Create the next version
		DOSSIER_HEADER dosHeader1 = new DOSSIER_HEADER();
		dosHeader1.setVersionTitle("IncrementalDossierVersion2");
		DOSSIER_VERSION dosVer1 = new DOSSIER_VERSION();
		dosVer1.setStatus(new VERSION_STATUS());
		dosVer1.setHeader(dosHeader1);
		// Unlike dosVer0, no project or version number is set here; the project-scoped resource
		// handles the new version, and its returned instance, whose TOC is edited below, replaces
		// the local one.
		dosVer1 = dosVerCtrl.requestCreateVersion(dosVer1);
		
		// Now replace/remove documents in the new version
		TOC_NODE node = dosVer1.getToc().getNodes().iterator().next();
		// Each call works by ids and returns the node used by the next step, so the removal acts
		// on the node returned by the replacement.
		node = tocNodeRes.replaceNodeDocument(node.getId(), docFam1.getId(), docVer1_1.getId());
		node = tocNodeRes.removeNodeDocument(node.getId(), docFam2.getId(), docVer2.getId());
		// Explicit (manual) adding of document
		addDoc2Toc(node, docVer3);
		// and trigger the persistence
		tocRes.update(dosVer1.getToc());
	}
	
	/**
	 * Builds an unsaved node for the given TOC, e.g. pos 1 gives name TestName1 and heading
	 * TestHeading1; the caller adds it to the TOC's node set.
	 */
	private TOC_NODE createTocNode(TOC toc, int pos) {
		TOC_NODE tocNode = new TOC_NODE();
		tocNode.setToc(toc);
		tocNode.setName("TestName" + pos);
		tocNode.setHeading("TestHeading" + pos);
		tocNode.setPosition(pos);
		return tocNode;
	}
	
	/**
	 * Appends a NEW assignment of the version to the node after the existing ones. The size is
	 * read before the add, so with two assignments present the new one gets position 2; the
	 * HashSet keeps no order, only this field does.
	 */
	private void addDoc2Toc(TOC_NODE tocNode, DOCUMENT_VERSION docVer) {
		DOCUMENT_TOC_ASSIGNMENT toc2DocAssign = new DOCUMENT_TOC_ASSIGNMENT();
		toc2DocAssign.setDocumentVersion(docVer);
		toc2DocAssign.setStatus(DocumentAssignmentStatus.NEW);
		toc2DocAssign.setTocNode(tocNode);
		
		Set<DOCUMENT_TOC_ASSIGNMENT> docTocAssigns = tocNode.getDocumentAssignments();
		// A node without assignments gets a fresh set, which is stored back on the node below.
		if (docTocAssigns == null) {
			docTocAssigns = new HashSet<>();
		}
		toc2DocAssign.setPosition(docTocAssigns.size());
		docTocAssigns.add(toc2DocAssign);
		tocNode.setDocumentAssignments(docTocAssigns);
		tocNode.refreshDocumentCount();
	}
	
	/**
	 * The company id comes from how many families getAll returns, e.g. three existing families
	 * give DocFam3; the instance returned by create is passed back.
	 */
	private DOCUMENT_FAMILY createDocumentFamily() {
		DOCUMENT_FAMILY docFam = new DOCUMENT_FAMILY();
		docFam.setCompanyId("DocFam" + docFamRes.getAll().size());
		docFam.setTitle("TestTitle");
		return docFamRes.create(docFam);
	}

	/**
	 * Adds one version with a main file and one attachment, both on the same file and MD5, then
	 * saves the family. The tag and titles use the version count read before the add, e.g. DocFam0
	 * with count 0 gives tag DocFam0_DocVer0.
	 */
	private DOCUMENT_VERSION createDocumentVersion(DOCUMENT_FAMILY docFam) throws Exception {
		DOCUMENT_VERSION docVer = new DOCUMENT_VERSION();
		docVer.setStatus(new VERSION_STATUS());
		docVer.setFamily(docFam);
		docVer.setVersionTag(docFam.getCompanyId() + "_DocVer" + docFam.getVersionCount());
		docVer.setTitle("TestDocumentTitle" + docFam.getVersionCount());
		// Without the test.dummyfile key, the text "no dummyfile set" is used as the path.
		Path dummyFilePath = Paths.get(cfg.getString(CFG_TEST_DUMMYFILE,"no dummyfile set"));
		MAIN_FILE mainFile = new MAIN_FILE();
		mainFile.setDocumentVersion(docVer);
		mainFile.setSource(dummyFilePath.toAbsolutePath().toString());
		mainFile.setMd5(HashUtils.getMd5(dummyFilePath));
		docVer.setMainFile(mainFile);
		ATTACHMENT att = new ATTACHMENT();
		att.setDocumentVersion(docVer);
		att.setSource(dummyFilePath.toAbsolutePath().toString());
		att.setMd5(HashUtils.getMd5(dummyFilePath));
		att.setTitle("TestAttachmentTitle" + docFam.getVersionCount());
		att.setType(new PicklistEntityValue(plCtrl.get("FILE_TYPE").getValues().get(1)));
		docVer.getAttachments().add(att);
		docFam.getVersions().add(docVer);
		docFam.refreshVersionCount();
		// The family returned by update replaces the local one and the version is read back from
		// it, so the caller gets that instance rather than docVer; an empty versions list gives
		// null.
		docFam = docFamRes.update(docFam);
		// the newly added version is the last one
		return docFam.getVersions().stream().reduce((first, second) -> second).orElse(null);
	}

}
