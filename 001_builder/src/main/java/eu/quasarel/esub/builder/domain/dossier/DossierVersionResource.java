package eu.quasarel.esub.builder.domain.dossier;

import static eu.quasarel.esub.builder.BuilderConstants.CFG_PUBLICATION_PATH;

import eu.quasarel.esub.builder.domain.VERSION_STATUS;
import eu.quasarel.esub.builder.domain.VersionStatus;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_TOC_ASSIGNMENT;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_VERSION;
import eu.quasarel.esub.builder.domain.document.DocumentAssignmentStatus;
import eu.quasarel.esub.builder.domain.document.DocumentVersionResource;
import eu.quasarel.esub.builder.domain.document.FileResource;
import eu.quasarel.esub.builder.domain.dossier.dto.DossierVersionDto;
import eu.quasarel.esub.builder.domain.dossier.header.DOSSIER_HEADER;
import eu.quasarel.esub.builder.domain.toc.TOC;
import eu.quasarel.esub.builder.domain.toc.TocTemplateController;
import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;
import eu.quasarel.esub.builder.publisher.GenericPublisher;
import eu.quasarel.esub.builder.publisher.PublishController;
import eu.quasarel.esub.builder.publisher.PublishResult;
import eu.quasarel.esub.builder.rs.PlainIdEntityResource;
import eu.quasarel.esub.builder.viewer.OpenViewerAction;
import eu.quasarel.esub.builder.viewer.ViewerResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;
import javax.transaction.Transactional;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * REST resource for the versions of one dossier project. Every endpoint resolves the project from
 * dosProjectId, so setProject must be called before any request method runs.
 */
@Path("dossier/version")
@Dependent
public class DossierVersionResource extends PlainIdEntityResource<DOSSIER_VERSION> {

    // BusinessController
    @Inject
    private Configuration cfg;

    @Inject
    private TocTemplateController tocTplCtrl;

    @Inject
    private DossierProjectResource dosProjCtrl;

    @Inject
    private DocumentVersionResource docVerCtrl;

    @Inject
    private FileResource fileRes;

    @Inject
    private PublishController publishCtrl;

    @Inject
    private ViewerResource viewerCtrl;

    // Attributes
    private UUID dosProjectId;


    /**
     * Returns this so that the project can be set and a request method called in one chained
     * expression.
     */
    public DossierVersionResource setProject(UUID dosProjectId){
        this.dosProjectId = dosProjectId;
        return this;
    }

    /**
     * Fails when "publication.path" is missing or empty in the configuration, since the publishers
     * write their output below that path.
     */
    public void validate() {
        if(StringUtils.isEmpty(cfg.getString(CFG_PUBLICATION_PATH))){
            throw new BuilderException(BuilderError.BE_1300_PROPERTY, CFG_PUBLICATION_PATH);
        }
    }

    @POST
    @Path("")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public DOSSIER_VERSION requestCreateVersion(DOSSIER_VERSION newVersion){

        DOSSIER_PROJECT dosProject = dosProjCtrl.getById(dosProjectId);

        // check if exists a draft version (existing non-frozen version)
        Optional<DOSSIER_VERSION> draftVersion = dosProject.getVersions().stream()
                .filter(dv -> !VersionStatus.FROZEN.equals(dv.getStatus().getValue()))
                .findAny();

        // Any version that is not FROZEN counts as a draft. A new version is refused while one
        // exists, so at most one version is ever open for editing.
        if(draftVersion.isPresent()){
            throw new BuilderException(BuilderError.BE_6530_DOSSIER_VERSION_CREATE_STATUS,
                    "v"+draftVersion.get().getHeader().getVersionNumber()+" - "+draftVersion.get().getHeader().getVersionTitle());
        }

        // new version shall get a TOC Template, Custom, or copy of the exsisting TOC
        TOC newToc = null;
        // An empty version list means this is the first version, so there is no previous TOC to
        // copy.
        if(dosProject.getVersions().isEmpty()){
            Optional<TOC> template = tocTplCtrl.getTemplate(dosProject.getTocSource());
            if(template.isPresent()){
                // The template copy is bound to the new version, and all its nodes are marked as
                // not being origins.
                newToc = template.get().copy(newVersion, false);
                newToc.getFlatTocNodes().forEach(node -> node.setOrigin(false));
            }else{
                // Fallback when the project's TOC source yields no template.
                newToc = TOC.getCustom();
            }
        }else {

            // check if version_title is unique
            if(dosProject.getVersions().stream()
                    .filter(dv -> dv.getHeader().getVersionTitle().equals(newVersion.getHeader().getVersionTitle()))
                    .findAny()
                    .isPresent()){
                // Version titles must be unique within a project. The first version skips this
                // check because there is nothing to compare against.
                throw new BuilderException(BuilderError.BE_2311_UNIQUE_CONSTRAINT);
            }

            // copy previous TOC
            DOSSIER_VERSION prevVersion = dosProject.getVersions().get(dosProject.getVersions().size() - 1);

            // create a copy of TOC to new version
            newToc = prevVersion.getToc().copy(newVersion);

            // set origins and the DocumentStatus
            newToc.getFlatTocNodes().forEach(node -> {
                // Nodes copied from the previous version are not origins in the new one.
                node.setOrigin(false);
                node.getDocumentAssignments().forEach(docAssign -> {
                    DocumentAssignmentStatus prevStatus = docAssign.getStatus();
                    // The status from the previous version is kept, so the new version can show
                    // what changed since then.
                    docAssign.setPreviousStatus(prevStatus);
                    if (!DocumentAssignmentStatus.RETIRED.equals(prevStatus)) {
                        // Every assignment restarts as NO_CHANGE, except RETIRED ones. Those stay
                        // RETIRED so retired documents are not revived.
                        docAssign.setStatus(DocumentAssignmentStatus.NO_CHANGE);
                    }
                });
            });

            // - set read-only values to the new version
            newVersion.setProduct(      prevVersion.getProduct());
            // Product, sender and recipient are read-only after the first version; each later
            // version inherits them from its predecessor.
            newVersion.setSender(       prevVersion.getSender());
            newVersion.setRecipient(    prevVersion.getRecipient());
        }

        // - set new TOC to new version and vice versa
        newToc.setDossierVersion(newVersion);
        // Both sides of the TOC/version link are set, so the relation is consistent when it is
        // persisted.
        newVersion.setToc(newToc);

        // - calculate the new version number
        newVersion.getHeader().setVersionNumber(dosProject.getVersionCount()+1);

        // - attach new version to the project
        newVersion.setProject(dosProject);
        // The version is added before refreshVersionCount, so the count includes it. For example,
        // a count of 3 gives the new version number 4, and the refreshed count becomes 4.
        dosProject.getVersions().add(newVersion);

        // Must run after the add above, otherwise the stored count lags behind the list.
        dosProject.refreshVersionCount();

        // finally, add new version to the version-list of the project
        dosProject = dosProjCtrl.update(dosProject);

        // return created version from DB (it has its id-attribute set)
        Optional<DOSSIER_VERSION> version = dosProject.getVersions().stream()
                .filter(dv -> dv.getHeader().getVersionNumber()==newVersion.getHeader().getVersionNumber())
                .findFirst();
        // The persisted copy is found by version number because newVersion itself has no id yet.
        // Returns null if no match is found.
        return version.orElse(null);

    }


    @Override
    @PUT
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public DOSSIER_VERSION requestUpdateById(@PathParam("id") UUID id, DOSSIER_VERSION dto) {

        // Only EDITABLE versions may be edited. LOCKED and FROZEN versions are refused.
        DOSSIER_VERSION currentVersion = getById(id);

        // check version status
        if(!VersionStatus.EDITABLE.equals(currentVersion.getStatus().getValue())){
            throw new BuilderException(BuilderError.BE_6540_DOSSIER_VERSION_EDIT_STATUS,
                    id.toString());
        }

        // set project-dependency
        DOSSIER_PROJECT dosProject = dosProjCtrl.getById(dosProjectId);
        checkDossierProjectRelation(dosProject, id);
        // The project always comes from the resolved project, never from the request body.
        dto.setProject(dosProject);

        // check version_title is not already in use!
        if(dosProject.getVersions().stream()
                .filter(dv -> !dv.getId().equals(id)
                        && dv.getHeader().getVersionTitle().equals(dto.getHeader().getVersionTitle()))
                .findAny()
                .isPresent()){
            // The uniqueness check excludes the version being updated, so a version may keep its
            // own title.
            throw new BuilderException(BuilderError.BE_2311_UNIQUE_CONSTRAINT);
        }

        // restore immutable entities
        dto.setToc(currentVersion.getToc());
        // The TOC and publications are taken from the stored version. Whatever the client sends
        // for them is ignored.
        dto.setPublications(currentVersion.getPublications());

        // Any change is stored under the path id.
        return updateById(id, dto);

    }

    @Override
    @DELETE
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public void requestDeleteById(@PathParam("id") UUID id) {

        // select && check project
        DOSSIER_PROJECT dosProject = dosProjCtrl.getById(dosProjectId);

        // Deletion is allowed only for versions that belong to this project and are EDITABLE.
        DOSSIER_VERSION dosVersion = getById(id);

        // check project dependency
        checkDossierProjectRelation(dosProject, id);

        // check version status
        if(!VersionStatus.EDITABLE.equals(dosVersion.getStatus().getValue())){
            // LOCKED and FROZEN versions cannot be deleted.
            throw new BuilderException(BuilderError.BE_6550_DOSSIER_VERSION_DELETE,
                    id.toString());
        }

        // remove version from the project
        dosProject.getVersions().removeIf(dv -> id.equals(dv.getId()));
        // update project version count
        dosProject.refreshVersionCount();
        // update project in DB
        dosProjCtrl.update(dosProject);

    }

    /**
     * Allowed transitions: LOCKED to EDITABLE (unlock), EDITABLE to LOCKED (lock), LOCKED to
     * FROZEN (freeze). Each helper throws if the current status does not fit. Any other target
     * value is stored without checks.
     */
    @PUT
    @Path("/{id}/status")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    // Change dossier version status
    public DOSSIER_VERSION requestStatusChangeById(@PathParam("id") UUID id, VersionStatus status) {

        DOSSIER_PROJECT dosProject = dosProjCtrl.getById(dosProjectId);

        DOSSIER_VERSION version = getById(id);

        // check project dependency (throws Exeption if not found)
        checkDossierProjectRelation(dosProject, id);

        // version -> project
        version.setProject(dosProject);

        // The helpers read the current status to validate the transition. That is why the new
        // value is set only afterwards, at the line below the switch.
        switch (status){
            case EDITABLE:
                unlock(dosProject, version);
                break;
            case LOCKED:
                lock(dosProject, version);
                break;
            case FROZEN:
                freeze(dosProject, version);
                break;
            default:
                break;
        }

        // Written only after the helper has succeeded. If a helper throws, the transaction aborts
        // with the status unchanged.
        version.getStatus().setValue(status);

        // The status change, dates, publications and document changes are persisted together here.
        return update(version, false);

    }


    @GET
    @Path("/{id}/publish")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    // Get the publications of one dossier version
    public List<PUBLICATION> getVersionPublications(@PathParam("id") UUID id){

        DOSSIER_PROJECT dosProject = dosProjCtrl.getById(dosProjectId);

        // check project dependency
        checkDossierProjectRelation(dosProject, id);

        DOSSIER_VERSION dosVer = getById(id);

        // retrieving publication-content
        return new ArrayList<>(dosVer.getPublications());

    }


    // ===================================== PUBLICATION ===================================
    /**
     * Open the viewer for the published file of a publication of a DossierVersion.
     *
     * @param id - ID of the DossierVersion, containing the publication package
     * @param publicationId - ID of the corresponding Publication
     * @param action - the parameter, needed to set filepath of the corresponding Publication (has to match with the Input parameter of the Viewer)
     */
    @POST
    @Path("/{id}/publish/{publicationId}/view")
    @Transactional
    public void view(@PathParam("id") UUID id,
                     @PathParam("publicationId") UUID publicationId,
                     OpenViewerAction action){

        // select && check project
        DOSSIER_PROJECT dosProject = dosProjCtrl.getById(dosProjectId);

        // check project dependency
        checkDossierProjectRelation(dosProject, id);

        // retrieve versionDto with needed values
        DOSSIER_VERSION dosVer = getById(id);

        // The publication must belong to this version, otherwise a CHILD_ENTITY_NOT_FOUND error is
        // thrown.
        PUBLICATION publication = checkAndGetPublicationVersion(dosVer, publicationId);

        try {
            action.setSubmissionPath(
                            publishCtrl
                                    .getPublisher(publication.getFormat())
                                    .getPublishFilePath(dosProject, dosVer)
                    .toString()
            );
            viewerCtrl.openViewer(action);

        } catch (Exception ex) {
            // Any failure while resolving the path or opening the viewer is reported as a general
            // error.
            throw new BuilderException(BuilderError.BE_1000_GENERAL_ERROR, ex, ex.getMessage());
        }

    }


    /**
     * Stream the HTML rendition of a publication of a DossierVersion.
     *
     * @param id - ID of the DossierVersion, containing the publication package
     * @param publicationId - ID of the corresponding Publication
     * @return Response streaming the HTML rendition
     */
    @GET
    @Path("/{id}/publish/{publicationId}/view/html")
    @Transactional
    public Response viewHtml(@PathParam("id") UUID id, @PathParam("publicationId") UUID publicationId){

        // select && check project
        DOSSIER_PROJECT dosProject = dosProjCtrl.getById(dosProjectId);

        // check project dependency
        checkDossierProjectRelation(dosProject, id);

        // retrieve versionDto with needed values
        DOSSIER_VERSION dosVer = getById(id);

        PUBLICATION publication = checkAndGetPublicationVersion(dosVer, publicationId);

        StreamingOutput streamingOutput;
        try {

            GenericPublisher publisher = publishCtrl.getPublisher(publication.getFormat());

            java.nio.file.Path renditionHtmlPath = publisher.getRenditionHtmlPath(publisher.getPublishFilePath(dosProject, dosVer));
            // The rendition file is streamed but not deleted, because it is part of the
            // publication.
            streamingOutput = getStreamingOutput(renditionHtmlPath.toFile(), false);

        } catch (Exception ex) {
            throw new BuilderException(BuilderError.BE_1000_GENERAL_ERROR, ex, ex.getMessage());
        }

        // The file is read only when the response body is written, so a missing file fails during
        // streaming, not here.
        return Response.ok(streamingOutput, "text/html").build();

    }


    @GET
    @Path("/{id}/publish/{publicationId}/openFolder")
    @Transactional
    public void openFolder(@PathParam("id") UUID id, @PathParam("publicationId") UUID publicationId) {

        // select && check project
        DOSSIER_PROJECT dosProject = dosProjCtrl.getById(dosProjectId);

        // check project dependency
        checkDossierProjectRelation(dosProject, id);

        DOSSIER_VERSION dosVer = getById(id);

        // The publication's format selects the publisher that knows the folder layout.
        PUBLICATION publication = checkAndGetPublicationVersion(dosVer, publicationId);

        try {
            java.nio.file.Path publishPath = publishCtrl.getPublisher(publication.getFormat()).getPublishPath(dosProject, dosVer);
            fileRes.openFileFolder(publishPath.toString());
        } catch (Exception ex) {
            throw new BuilderException(BuilderError.BE_1000_GENERAL_ERROR, ex, ex.getMessage());
        }

    }



    /**
     * Create ZIP-serialized OutputStream Response for a specified DossierVersion
     * with a defined structure ("companyId/versionNumber").
     *
     * @param id - dossierVersion-ID
     * @param publicationId - Publication-ID
     * @return ZIP Binary-Content
     */
    @GET
    @Path("/{id}/publish/{publicationId}/download")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Transactional
    public Response download(@PathParam("id") UUID id, @PathParam("publicationId") UUID publicationId) {
        // select && check project
        DOSSIER_PROJECT dosProject = dosProjCtrl.getById(dosProjectId);

        // check project dependency
        checkDossierProjectRelation(dosProject, id);

        // retrieve versionDto with needed values
        DOSSIER_VERSION dosVer = getById(id);

        // The archive is built in a temporary file first and streamed afterwards.
        PUBLICATION publication = checkAndGetPublicationVersion(dosVer, publicationId);
        try {

            java.nio.file.Path publishPath = publishCtrl.getPublisher(publication.getFormat()).getPublishPath(dosProject, dosVer);

            // Download name, e.g. company id "C1" and version number 2 give "C1 - 2.zip".
            String filename = dosProject.getCompanyId() + " - "+publication.getVersionNumber() + ".zip";
            // The temporary file is deleted after streaming (deleteFile true). deleteOnExit is a
            // fallback if streaming never happens.
            File tempFile = File.createTempFile("esubBuilder","download");
            tempFile.deleteOnExit();

            // The zip stream is closed by try-with-resources before the response is built, so the
            // archive is complete when it is streamed.
            try (
                    FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                    ZipOutputStream zipStream = new ZipOutputStream(fileOutputStream);
            ) {
                // <companyId>/<versionNumber>

                // path within ZIP
                String projectDir = dosProject.getCompanyId() + "/";
                // Entries ending in "/" are directory entries. The archive layout is
                // <companyId>/<versionNumber>/<published files>.
                zipStream.putNextEntry(new ZipEntry(projectDir));

                String versionDir = projectDir + publication.getVersionNumber() + "/";
                zipStream.putNextEntry(new ZipEntry(versionDir));

                // Copies the whole publish folder recursively below versionDir.
                addZipFiles(zipStream, versionDir, publishPath);

            }catch (IOException ex){
                tempFile.delete();
                throw ex;
            }

            return Response.ok(MediaType.APPLICATION_OCTET_STREAM)
                    .header("content-disposition","attachment; filename=\""+filename+"\"")
                    .entity(getStreamingOutput(tempFile, true))
                    .build();

        } catch (Exception ex) {
            // Every failure, including I/O errors during archive creation, is reported as a
            // download error for this publication.
            throw new BuilderException(BuilderError.BE_6100_PUBLICATION_DOWNLOAD, ex, publicationId.toString(), ex.getMessage());
        }
    }

    /**
     * publish
     * @param format
     */
    @POST
    @Path("/{id}/publish/{format}")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public PublishResult publish(@PathParam("id") UUID id, @PathParam("format") PublicationFormat format){

        // select && check project
        DOSSIER_PROJECT dosProject = dosProjCtrl.getById(dosProjectId);

        // check project dependency
        checkDossierProjectRelation(dosProject, id);

        // retrieve versionDto with needed values
        DOSSIER_VERSION dosVer = getById(id);

        // search (empty) publication of this dosVersion
        Optional<PUBLICATION> pub  = dosVer.getPublications().stream()
                .filter(pb -> format.equals(pb.getFormat()))
                .findFirst();
        // check if publication is present
        if(!pub.isPresent()){
            // A publication of each format is created empty when the version is locked. Without it
            // there is nothing to publish into.
            throw new BuilderException(BuilderError.BE_6000_PUBLISH, "The raw publication for format <" + format.toString() + "> is missing");
        }
        // check if publication ist empty
        if(!PublicationStatus.EMPTY.equals(pub.get().getStatus())){
            // Only an EMPTY publication can be published, so every format is published at most
            // once per lock cycle.
            throw new BuilderException(BuilderError.BE_6000_PUBLISH,
                    "A publication for format <"+format.toString()+"> already exists");
        }

        // checking previous versions:
        // all of them shall have a authoritative publication of the same format
        boolean notAllPreviousPublished = dosProject.getVersions().stream()
                .filter(dosV -> dosV.getHeader().getVersionNumber() < dosVer.getHeader().getVersionNumber())
                .map(dv -> dv.getPublications()) // select all PUBlications from all versions
                .flatMap(Collection::stream)  // flatten List<List<..>> to List<..>
                .anyMatch(pb -> pub.get().getFormat().equals(pb.getFormat()) &&  !PublicationStatus.AUTHORITATIVE.equals(pb.getStatus()));

        // Every version with a lower number that has a publication of this format must have it
        // AUTHORITATIVE. Versions with no publication of that format do not block.
        if(notAllPreviousPublished){
            throw new BuilderException(BuilderError.BE_6000_PUBLISH,
                    "A previous dossier version has no publication for format <"+format.toString()+"> yet");
        }

        PublishResult result;
        // For a FROZEN version, an EMPTY publication first gets a draft and is then made
        // authoritative in the same call. A non-frozen version only ever gets a draft.
        if(VersionStatus.FROZEN.equals(dosVer.getStatus().getValue())){
            if(PublicationStatus.EMPTY.equals(pub.get().getStatus())){
                // create the draft first before publishing authoritatively
                publishCtrl.getPublisher(format).publishDraft(dosProject, dosVer, pub.get());
            }
            result = publishCtrl.getPublisher(format).publishAuthoritative(dosProject, dosVer, pub.get());
        } else {
            result = publishCtrl.getPublisher(format).publishDraft(dosProject, dosVer, pub.get());
        }

        // Persists the publication state that the publisher changed.
        update(dosVer, false);

        return result;
    }

    // =================================== Copy ===========================================
    public DOSSIER_PROJECT copyVersionIntoEmptyProject(DOSSIER_VERSION srcVersion, DOSSIER_PROJECT targetProject){

        // check if TargetProject is empty
        if(targetProject.getVersionCount() > 0){
            // no initialization by copying
            return targetProject;
        }

        // copy version
        DOSSIER_VERSION copiedVersion = new DOSSIER_VERSION();

        // The TOC is copied and bound to the new version. The source version is not modified.
        TOC copiedToc = srcVersion.getToc().copy(copiedVersion);

        // set origins as everything is new in the target project; this copy shall have previousStatus == null
        copiedToc.getFlatTocNodes().forEach(node -> {
            // Everything is new in the target project, so every node is an origin and every
            // assignment is NEW, with no previous status.
            node.setOrigin(true);
            node.getDocumentAssignments().forEach( docAssign -> {
                docAssign.setPreviousStatus(null);
                docAssign.setStatus(DocumentAssignmentStatus.NEW);
            });
        });

        // read-only values taken from the source version
        copiedVersion.setProduct(      srcVersion.getProduct());
        // Read-only values are taken from the source, as when creating a follow-up version.
        copiedVersion.setSender(       srcVersion.getSender());
        copiedVersion.setRecipient(    srcVersion.getRecipient());

        copiedToc.setDossierVersion(copiedVersion);
        // Both sides of the TOC/version link are set before persisting.
        copiedVersion.setToc(copiedToc);

        // create slim header
        DOSSIER_HEADER copiedHeader = new DOSSIER_HEADER();

        // set version-number according to the version count in the target project
        copiedHeader.setVersionNumber(targetProject.getVersionCount()+1);

        // title derived from the source version
        copiedHeader.setVersionTitle("Copy of " + srcVersion.getHeader().getVersionTitle());

        // A new header carries only the number and title. Because the target is empty, the number
        // is 0+1 = 1. The title becomes, e.g., "Copy of Draft A".
        copiedVersion.setHeader(copiedHeader);

        // status shall be fresh
        VERSION_STATUS copiedStatus = new VERSION_STATUS();
        // The copy starts EDITABLE with no lock or freeze date, whatever status the source had.
        copiedStatus.setValue(VersionStatus.EDITABLE);
        copiedStatus.setLockDate(null);
        copiedStatus.setFreezeDate(null);
        copiedVersion.setStatus(copiedStatus);

        // attach new version to the targetProject
        copiedVersion.setProject(targetProject);
        // The version is added before refreshVersionCount, so the count becomes 1.
        targetProject.getVersions().add(copiedVersion);

        // recalculate version-count
        targetProject.refreshVersionCount();

        // Returns the persisted project.
        return dosProjCtrl.update(targetProject);
    }

    // =================================== Private ===========================================

    private void addZipFiles(ZipOutputStream zipStream, String zipDir, java.nio.file.Path publishPath) throws IOException {
        // Each directory first gets its own entry, then its contents are added recursively. Files
        // are written under the current zip path.
        for(String publishFileName : publishPath.toFile().list()){
            java.nio.file.Path publishFile = publishPath.resolve(publishFileName);
            if(Files.isDirectory(publishFile)) {
                // recursive
                String dir = zipDir + publishFile.getFileName().toString() + "/";
                zipStream.putNextEntry(new ZipEntry(dir));
                addZipFiles(zipStream, dir, publishFile);
            }
            else {
                ZipEntry fileEntry = new ZipEntry(zipDir + publishFile.getFileName().toString());
                zipStream.putNextEntry(fileEntry);
                // Each file entry is closed after its bytes are copied, before the next entry
                // starts.
                Files.copy(publishFile, zipStream);
                zipStream.closeEntry();
            }
        }
    }

    private StreamingOutput getStreamingOutput(File tempFile, boolean deleteFile) {

        // The file is opened only when the response body is written. The finally block deletes the
        // file if requested, even when copying fails.
        StreamingOutput streamingOutput = (outputStream) -> {
          try(FileInputStream fileInput = new FileInputStream(tempFile)) {
              IOUtils.copy(fileInput, outputStream);
          }finally {
                if(deleteFile) {
                    tempFile.delete();
                }
          }
        };

        return streamingOutput;
    }

    /**
     * Throws CHILD_ENTITY_NOT_FOUND unless the version id is in the project's version list. This
     * keeps requests on one project from reaching another project's versions.
     */
    private void checkDossierProjectRelation(DOSSIER_PROJECT dosProj, UUID versionId){
        Optional<DOSSIER_VERSION> dosVer = dosProj.getVersions().stream()
                .filter(dv -> versionId.equals(dv.getId())).findFirst();
        if(!dosVer.isPresent()){
            throw new BuilderException(BuilderError.BE_2200_CHILD_ENTITY_NOT_FOUND,
                    dosProj.getId().toString(),
                    versionId.toString());
        }
    }

    /**
     * Throws CHILD_ENTITY_NOT_FOUND unless the publication belongs to the given version.
     */
    private PUBLICATION checkAndGetPublicationVersion(DOSSIER_VERSION dosVer, UUID publicationId){
        Optional<PUBLICATION> publication = dosVer.getPublications().stream()
                .filter(pub -> publicationId.equals(pub.getId())).findFirst();
        if(!publication.isPresent()){
            throw new BuilderException(BuilderError.BE_2200_CHILD_ENTITY_NOT_FOUND,
                    dosVer.getId().toString(),
                    publicationId.toString());
        }
        return publication.get();
    }

    /**
     * The reverse editing:
     * Considering all DocVersions assigned to this DosVersion Tree:
     * if no other locked dosVersion uses it and it IS NOT frozen,
     *      then set docVersion.status == EDITABLE and docVersion.lockDate = null;
     *      if docVersion is FROZEN, then stay.
     *
     * @param version DossierVersion
     */
    private void unlock(DOSSIER_PROJECT dosProject, DOSSIER_VERSION version){

        // Only a LOCKED version can be unlocked.
        if(!VersionStatus.LOCKED.equals(version.getStatus().getValue())) {
            throw new BuilderException(BuilderError.BE_6510_DOSSIER_VERSION_STATUS,
                    version.getId().toString(),
                    version.getStatus().getValue().toString(),
                    VersionStatus.EDITABLE.toString());
        }

        // - set lockDate to null
        version.getStatus().setLockDate(null);

        // Walks every document assignment in the version's TOC tree.
        for(DOCUMENT_TOC_ASSIGNMENT docAssign : version.getToc().getDocumentAssignmentsTree()){

            DOCUMENT_VERSION docVersion = docAssign.getDocumentVersion();

            // status FROZEN is not regularly changable
            if(!VersionStatus.FROZEN.equals(docVersion.getStatus().getValue())){

                // A document version still used by another LOCKED dossier version stays locked. A
                // FROZEN document version is never touched.
                if(!isDocumentUsedInOtherLockedDossiers(version.getId(), docVersion.getId())) {
                    // unlock DocumentVersion
                    docVersion.getStatus().setValue(VersionStatus.EDITABLE);
                    docVersion.getStatus().setLockDate(null);
                    // Each unlocked document version is persisted on its own.
                    docVerCtrl.update(docVersion);
                }

            }
        }

        // finally, remove all publications
        try {
            // The publication files of both formats are removed. An I/O failure aborts the unlock
            // with a status error.
            publishCtrl.getPublisher(PublicationFormat.CADDY_XML).clearPublication(dosProject,version);
            publishCtrl.getPublisher(PublicationFormat.GHSTS).clearPublication(dosProject,version);
        }catch (IOException ex){
            throw new BuilderException(BuilderError.BE_6510_DOSSIER_VERSION_STATUS, ex,
                    version.getId().toString(),
                    version.getStatus().getValue().toString(),
                    VersionStatus.EDITABLE.toString());
        }
        // The publication entities are dropped after their files, so no entity outlives its files.
        version.getPublications().clear();

    }

    /**
     * Locking a dossier version, changing its status EDITABLE -> LOCKED
     * 1) set version.status.LockDate to now
     * 2) Considering all DocVersions assigned to this DosVersion Tree,
     *      if docVersion.status == EDITABLE:
     *          then set docVersion.status = LOCKED and docVersion.lockDate = now;
     *          if docVersion.status is already LOCKED or FROZEN, then stay.
     * 3) crate a meta-structure to enable view in the front-end
     * 4) create empty publications Caddy-XML and GHSTS
     *
     * @param version Version
     */
    private void lock(DOSSIER_PROJECT dosProject, DOSSIER_VERSION version){

        // Only an EDITABLE version can be locked.
        if(!VersionStatus.EDITABLE.equals(version.getStatus().getValue())){
            throw new BuilderException(BuilderError.BE_6510_DOSSIER_VERSION_STATUS,
                    version.getId().toString(),
                    version.getStatus().getValue().toString(),
                    VersionStatus.LOCKED.toString());
        }

        // - set lock date
        version.getStatus().setLockDate(OffsetDateTime.now());

        // check each Doc-Assignment DocVersion and lock if needed
        for(DOCUMENT_TOC_ASSIGNMENT docAssign : version.getToc().getDocumentAssignmentsTree()){
            DOCUMENT_VERSION docVersion = docAssign.getDocumentVersion();
            // Only EDITABLE document versions are locked. LOCKED and FROZEN ones keep their status
            // and dates.
            if(VersionStatus.EDITABLE.equals(docVersion.getStatus().getValue())){

                // set status LOCKED
                docVersion.getStatus().setValue(VersionStatus.LOCKED);

                // set lock date
                docVersion.getStatus().setLockDate(OffsetDateTime.now());

                // update documentVersion to approve relation-changes
                docVerCtrl.update(docVersion);

            }
        }

        // ===============================================
        // rebuild the TOC trees
        version.getToc().rebuild();
        // serialize
        version.serializeMetamodel();

        // ===============================================
        // delete all "old" publications: they are obsolete!
        version.getPublications().clear();

        // ===============================================
        // create publications-empty
        version.getPublications().add(publishCtrl.getPublisher(PublicationFormat.CADDY_XML).getEmptyPublication(dosProject, version));
        // The old publications are replaced by one EMPTY publication per format. publish() later
        // requires exactly these.
        version.getPublications().add(publishCtrl.getPublisher(PublicationFormat.GHSTS).getEmptyPublication(dosProject, version));

    }

    /**
     * Releasing a dossier version, changing its status LOCKED -> FROZEN
     * 1) set version.status.freezeDate
     * 2) Considering all DocVersions assigned to this DosVersion Tree,
     *      if docVersion.status == LOCKED, then set docVersion.status = FROZEN and docVersion.freezeDate = now;
     *      if docVersion.status is EDITABLE, fail; if FROZEN, then stay.
     * 3) turn the draft publications into authoritative ones
     *
     * @param version Version
     */
    private void freeze(DOSSIER_PROJECT dosProject, DOSSIER_VERSION version){

        // Only a LOCKED version can be frozen.
        if(!VersionStatus.LOCKED.equals(version.getStatus().getValue())){
            throw new BuilderException(BuilderError.BE_6510_DOSSIER_VERSION_STATUS,
                    version.getId().toString(),
                    version.getStatus().getValue().toString(),
                    VersionStatus.FROZEN.toString());
        }

        // - set freeze date
        version.getStatus().setFreezeDate(OffsetDateTime.now());

        // check each Doc-Assignment DocVersion and freeze if needed
        for(DOCUMENT_TOC_ASSIGNMENT docAssign : version.getToc().getDocumentAssignmentsTree()){

            DOCUMENT_VERSION docVersion = docAssign.getDocumentVersion();

            // LOCKED document versions become FROZEN. FROZEN ones stay as they are.
            if(VersionStatus.LOCKED.equals(docVersion.getStatus().getValue())){

                // set status FROZEN
                docVersion.getStatus().setValue(VersionStatus.FROZEN);

                // set freeze date
                docVersion.getStatus().setFreezeDate(OffsetDateTime.now());

                // update documentVersion to approve relation-changes
                docVerCtrl.update(docVersion);

            } else if(VersionStatus.EDITABLE.equals(docVersion.getStatus().getValue())){
                // A document version that is still EDITABLE aborts the freeze, so a frozen dossier
                // never refers to an editable document.
                throw new BuilderException(BuilderError.BE_6500_DOSSIER_VERSION_CHANGE,
                        version.getId().toString(),
                        "Document version <"+docVersion.getId()+"> "
                                +"should have at least "+VersionStatus.LOCKED
                                +" status, but is in "+VersionStatus.EDITABLE + " status");
            }
        }

        // ===============================================
        // finally turn the drafts into authoritative
        // select drafts
        List<PUBLICATION> pubs = version.getPublications().stream()
                .filter(pub -> PublicationStatus.DRAFT.equals(pub.getStatus()))
                .collect(Collectors.toList());

        // Only DRAFT publications become authoritative here. EMPTY ones stay empty and can be
        // published later through publish().
        for(PUBLICATION pub : pubs){
            publishCtrl.getPublisher(pub.getFormat()).publishAuthoritative(dosProject,version,pub);
        }

    }



    // ================================================= Criteria ==========================================
    private boolean isDocumentUsedInOtherLockedDossiers(UUID dosVersionId, UUID docVersionId){

        // Checks whether the document version is assigned in any TOC node of a different dossier
        // version whose status is LOCKED.
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<DossierVersionDto> cq = cb.createQuery(DossierVersionDto.class);
        Root<DOCUMENT_TOC_ASSIGNMENT> docToc = cq.from(DOCUMENT_TOC_ASSIGNMENT.class);

        // selection construct(
        cq.select(cb.construct(DossierVersionDto.class,
                docToc.get("tocNode").get("dossierVersion").get("id")));

        // where
        cq.where(
                cb.and(
                        // NOT EQ
                        cb.notEqual(docToc.get("tocNode").get("dossierVersion").get("id"), dosVersionId),
                        // EQ
                        cb.equal(docToc.get("documentVersion").get("id"),
                                docVersionId),
                        // EQ
                        cb.equal(docToc
                                .get("tocNode")
                                .get("dossierVersion")
                                .get("status")
                                .get("value"),
                                VersionStatus.LOCKED)
                )
        );


        // Any matching row counts as use by another dossier version.
        return em.createQuery(cq).getResultList().size() > 0;
    }

}
