/*
 * REST endpoints under toc/node that edit one TOC node: its name and heading, and the ordered
 * document-version assignments attached to it. Each document endpoint first loads the document
 * version and checks that it belongs to the family in the path. It then loads the node and acts on
 * the matching DOCUMENT_TOC_ASSIGNMENT. An assignment holds a 0-based position, which the add,
 * remove and move endpoints keep contiguous within the node. Its status (NEW, NO_CHANGE, REPLACE,
 * RETIRED) decides whether removal deletes, retires or restores it. When an assignment is added or
 * deleted, both the node and the document version are changed and saved.
 */
package eu.quasarel.esub.builder.domain.toc;

import eu.quasarel.esub.builder.domain.document.DOCUMENT_TOC_ASSIGNMENT;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_VERSION;
import eu.quasarel.esub.builder.domain.document.DocumentAssignmentStatus;
import eu.quasarel.esub.builder.domain.document.DocumentVersionResource;
import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;
import eu.quasarel.esub.builder.rs.PlainIdEntityResource;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.transaction.Transactional;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("toc/node")
@Singleton
@Transactional
public class TocNodeResource extends PlainIdEntityResource<TOC_NODE> {
    
    /**
     * Loads document versions by id and saves them after their list of TOC assignments changes.
     */
    @Inject
    private DocumentVersionResource docVersionCtrl;

    /**
     * Saves or deletes a single DOCUMENT_TOC_ASSIGNMENT directly, for status changes and for
     * removing one for good.
     */
    @Inject
    private DocumentTocAssignmentController docAssignCtrl;

    @PUT
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public TOC_NODE requestUpdateById(@PathParam("id") UUID nodeId, TOC_NODE updateNode){
        
        // Only name and heading are copied from the request body onto the loaded node, so any
        // other field the client sends is ignored and the stored assignments stay as they are.
        TOC_NODE node = getById(nodeId);
        node.setName(updateNode.getName());
        node.setHeading(updateNode.getHeading());

        return update(node);
    }

    @POST
    @Path("/{id}/document/{familyId}/version/{versionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public TOC_NODE addNodeDocument(@PathParam("id") UUID nodeId, @PathParam("familyId") UUID familyId, @PathParam("versionId") UUID versionId) {

        DOCUMENT_VERSION docVer = docVersionCtrl.getById(versionId);
        checkDocFamilyRelation(familyId, docVer);
        
        TOC_NODE node = getById(nodeId);

        // A node may hold a given document version only once; the match is by version id
        // regardless of status, so even a RETIRED assignment of the same version blocks the add.
        if(node.getDocumentAssignments().stream().anyMatch(dta -> docVer.getId().equals(dta.getDocumentVersion().getId()))){
            throw new BuilderException(BuilderError.BE_7000_TOC_NODE_DOC_ADD_UNIQE, versionId.toString());
        }

        DOCUMENT_TOC_ASSIGNMENT docTocAssign = new DOCUMENT_TOC_ASSIGNMENT();
        // The new assignment is appended at the end: with assignments at positions 0, 1 and 2 it
        // gets position 3.
        docTocAssign.setPosition(node.getDocumentAssignments().size());
        docTocAssign.setStatus(DocumentAssignmentStatus.NEW);
        docTocAssign.setTocNode(node);
        docTocAssign.setDocumentVersion(docVer);

        node.getDocumentAssignments().add(docTocAssign);
        node.refreshDocumentCount();

        // The assignment is linked from both the node and the document version, and the version is
        // saved before the node.
        docVer.getTocAssignments().add(docTocAssign);
        docVersionCtrl.update(docVer);

        return update(node);
    }

    @PUT
    @Path("/{id}/document/{familyId}/version/{versionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public TOC_NODE replaceNodeDocument(@PathParam("id") UUID nodeId, @PathParam("familyId") UUID familyId, @PathParam("versionId") UUID versionId){

        DOCUMENT_VERSION docVer = docVersionCtrl.getById(versionId);
        checkDocFamilyRelation(familyId, docVer);

        TOC_NODE node = getById(nodeId);

        // Picks the first assignment of the same document family whose status is NO_CHANGE or
        // REPLACE; NEW and RETIRED assignments are never replaced here.
        Optional<DOCUMENT_TOC_ASSIGNMENT> docAssignOpt = node.getDocumentAssignments().stream()
                .filter(dta -> {
                    //Can't replace if not same family
                    if(!familyId.equals(dta.getDocumentVersion().getFamily().getId())){
                        return false;
                    }

                    //Can replace only unchanged or already replaced documents
                    return DocumentAssignmentStatus.NO_CHANGE.equals(dta.getStatus()) || DocumentAssignmentStatus.REPLACE.equals(dta.getStatus());
                })
                .findFirst();

        // With no replaceable assignment in that family, the node is returned unchanged and
        // nothing is saved.
        if(!docAssignOpt.isPresent()) {
            return node;
        }

        DOCUMENT_TOC_ASSIGNMENT docAssign = docAssignOpt.get();
        // The assignment keeps its id, position and node; only the document version it points to
        // is swapped.
        docAssign.setDocumentVersion(docVer);

        //Check if the new docVer was assigned to the same toc node in the previous version
        int versionNumber = node.getToc().getDossierVersion().getHeader().getVersionNumber();
        boolean existsInPrevVersion = false;
        // Version 1 has no predecessor. For a later version, the previous dossier version is read
        // from the project's version list at index versionNumber - 2, so version 3 reads index 1,
        // and its TOC is searched for a node with the same path name.
        if(versionNumber > 1) {

            String nodePathName = node.getPathName();
            TOC prevToc = node.getToc().getDossierVersion().getProject().getVersions().get(versionNumber - 2).getToc();
            Optional<TOC_NODE> prevTocNode = prevToc.getNodes().stream()
                    .filter(prevNode -> nodePathName.equals(prevNode.getPathName()))
                    .findAny();

            if(prevTocNode.isPresent()) {
                existsInPrevVersion = prevTocNode.get().getDocumentAssignments().stream()
                    .filter(prevDocAssign -> prevDocAssign.getDocumentVersion().getId().equals(docVer.getId()))
                    .findAny().isPresent();
            }
        }

        // Choosing the exact version that the same node held in the previous dossier version
        // counts as no change; any other version marks the assignment REPLACE.
        docAssign.setStatus(existsInPrevVersion ? DocumentAssignmentStatus.NO_CHANGE : DocumentAssignmentStatus.REPLACE);

        return update(node);
    }

    @DELETE
    @Path("/{id}/document/{familyId}/version/{versionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public TOC_NODE removeNodeDocument(@PathParam("id") UUID nodeId, @PathParam("familyId") UUID familyId, @PathParam("versionId") UUID versionId) {

        DOCUMENT_VERSION docVer = docVersionCtrl.getById(versionId);
        checkDocFamilyRelation(familyId, docVer);

        TOC_NODE node = getById(nodeId);

        Optional<DOCUMENT_TOC_ASSIGNMENT> docTocAssignOpt = node.getDocumentAssignments().stream()
                .filter(da -> versionId.equals(da.getDocumentVersion().getId()))
                .findFirst();

        if(!docTocAssignOpt.isPresent()){
            return node;
        }

        DOCUMENT_TOC_ASSIGNMENT docTocAssign = docTocAssignOpt.get();
        
        // What removal means depends on the status: a NEW assignment is deleted, a NO_CHANGE one
        // is retired, and a RETIRED one whose previous status was not RETIRED is restored; any
        // other status leaves the node as it was, unsaved.
        if(DocumentAssignmentStatus.NEW.equals(docTocAssign.getStatus())) {
            
            //If it's Status.NEW, remove Doc-Toc assignment
            node.getDocumentAssignments().removeIf(da -> da.getId().equals(docTocAssign.getId()));
            // Closes the gap left by the removed entry: removing position 1 from 0, 1, 2, 3 moves
            // the former 2 and 3 to 1 and 2.
            node.getDocumentAssignments().stream()
                    .filter(da -> da.getPosition() > docTocAssign.getPosition())
                    .forEach(da -> da.setPosition(da.getPosition() - 1));
            node.refreshDocumentCount();
            
            // The assignment is also dropped from the document version's side, and both sides are
            // saved before the assignment itself is deleted by id.
            docVer.getTocAssignments().removeIf(da -> da.getId().equals(docTocAssign.getId()));
            docVersionCtrl.update(docVer);

            node = update(node);
            
            docAssignCtrl.deleteById(docTocAssign.getId());
        }
        else if(DocumentAssignmentStatus.NO_CHANGE.equals(docTocAssign.getStatus())) {
            
            //If it's Status.NO_CHANGE, change state to Retired
            docTocAssign.setStatus(DocumentAssignmentStatus.RETIRED);
            // The retired assignment stays in the node and keeps its position, so no other
            // positions need shifting.
            docAssignCtrl.update(docTocAssign);

            node = update(node);
        }
        else if(DocumentAssignmentStatus.RETIRED.equals(docTocAssign.getStatus())
            && !DocumentAssignmentStatus.RETIRED.equals(docTocAssign.getPreviousStatus())
        ) {
            //If state is Retired and previous state wasn't Retired, undo state to NO_CHANGE
            docTocAssign.setStatus(DocumentAssignmentStatus.NO_CHANGE);
            // Restoring only goes back to NO_CHANGE; the previous-status check stops an assignment
            // that was already RETIRED before from being brought back this way.
            docAssignCtrl.update(docTocAssign);

            node = update(node);
        }

        return node;
    }

    @PUT
    @Path("/{id}/document/{familyId}/version/{versionId}/move/up")
    @Produces(MediaType.APPLICATION_JSON)
    public TOC_NODE moveNodeDocumentUp(@PathParam("id") UUID nodeId, @PathParam("familyId") UUID familyId, @PathParam("versionId") UUID versionId){
        
        DOCUMENT_VERSION docVer = docVersionCtrl.getById(versionId);
        checkDocFamilyRelation(familyId, docVer);

        TOC_NODE node = getById(nodeId);

        Optional<DOCUMENT_TOC_ASSIGNMENT> docTocAssignOpt = node.getDocumentAssignments().stream()
                .filter(da -> versionId.equals(da.getDocumentVersion().getId()))
                .findFirst();
        
        if(!docTocAssignOpt.isPresent()){
            return node;
        }

        DOCUMENT_TOC_ASSIGNMENT docAssign = docTocAssignOpt.get();

        int docPos = docAssign.getPosition();
        // The first entry, at position 0, cannot move further up; the node is saved either way.
        if(docPos > 0){
            moveNodeDocument(docAssign, node.getDocumentAssignments(), -1);
        }

        return update(node);
    }

    @PUT
    @Path("/{id}/document/{familyId}/version/{versionId}/move/down")
    @Produces(MediaType.APPLICATION_JSON)
    public TOC_NODE moveNodeDocumentDown(@PathParam("id") UUID nodeId, @PathParam("familyId") UUID familyId, @PathParam("versionId") UUID versionId){
        
        DOCUMENT_VERSION docVer = docVersionCtrl.getById(versionId);
        checkDocFamilyRelation(familyId, docVer);

        TOC_NODE node = getById(nodeId);

        Optional<DOCUMENT_TOC_ASSIGNMENT> docTocAssignOpt = node.getDocumentAssignments().stream()
                .filter(da -> versionId.equals(da.getDocumentVersion().getId()))
                .findFirst();
        
        if(!docTocAssignOpt.isPresent()){
            return node;
        }

        DOCUMENT_TOC_ASSIGNMENT docAssign = docTocAssignOpt.get();

        int docPos = docAssign.getPosition();
        // The last entry, at position size - 1, cannot move further down; RETIRED assignments
        // still count in the size.
        if(docPos < node.getDocumentAssignments().size() - 1){
            moveNodeDocument(docAssign, node.getDocumentAssignments(), 1);
        }

        return update(node);
    }

    /**
     * Swaps positions with the neighbour at docPos + delta: moving up from 2 with delta -1 sets
     * the entry at 1 to 2 and this entry to 1. If no entry holds the target position, only this
     * one changes.
     */
    private void moveNodeDocument(DOCUMENT_TOC_ASSIGNMENT docAssign, Set<DOCUMENT_TOC_ASSIGNMENT> documentAssignments, int delta) {
        
        // The old position is read before any change, because the neighbour is given it and the
        // target is computed from it.
        int docPos = docAssign.getPosition();
        
        documentAssignments.stream()
                .filter(da -> da.getPosition() == docPos + delta)
                .forEach(da -> da.setPosition(docPos));
        
        docAssign.setPosition(docPos + delta);
    }

    /**
     * Rejects a version whose family differs from the family id in the same path, so every
     * document endpoint works only on a matching family and version pair.
     */
    private void checkDocFamilyRelation(UUID familyId, DOCUMENT_VERSION docVersion){
        
        if(!familyId.equals(docVersion.getFamily().getId())){
            throw new BuilderException(BuilderError.BE_2200_CHILD_ENTITY_NOT_FOUND, familyId.toString(), docVersion.getId().toString());
        }
    }
}
