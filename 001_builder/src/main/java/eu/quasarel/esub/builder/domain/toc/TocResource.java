/*
 * REST endpoints under toc that read a dossier version's TOC, add, reorder and delete its nodes,
 * and list, load, save and delete TOC templates. Single nodes are loaded and saved through
 * TocNodeResource. This class saves the whole TOC when a root-level node is added or nodes are
 * removed. Node order is a position number within the group of nodes that share a parent, and root
 * nodes form their own group. A move swaps positions with the neighbour in that group.
 */
package eu.quasarel.esub.builder.domain.toc;

import eu.quasarel.esub.builder.domain.dossier.DOSSIER_VERSION;
import eu.quasarel.esub.builder.domain.dossier.DossierVersionResource;
import eu.quasarel.esub.builder.domain.toc.dto.TocNodeDto;
import eu.quasarel.esub.builder.domain.toc.dto.TocTemplatesDto;
import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;
import eu.quasarel.esub.builder.rs.PlainIdEntityResource;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.transaction.Transactional;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("toc")
@Singleton
@Transactional
public class TocResource extends PlainIdEntityResource<TOC> {

    @Inject
    private DossierVersionResource dosCtrl;
    
    @Inject
    private TocTemplateController tocTemplateCtrl;

    @Inject
    private TocNodeResource tocNodeCtrl;

    @GET
    @Path("/dossier/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public TOC getByDossierId(@PathParam("id") UUID dossierId) {
        
        DOSSIER_VERSION dossier = dosCtrl.getById(dossierId);
        return dossier.getToc();
    }

    @POST
    @Path("/dossier/{id}/template")
    @Produces(MediaType.APPLICATION_JSON)
    public TOC saveTemplate(@PathParam("id") UUID dossierId, @QueryParam("overwrite") boolean overwrite, TOC tocInfo) {
        DOSSIER_VERSION dossier = dosCtrl.getById(dossierId);
        
        TOC dossierToc = dossier.getToc();
        // The dossier's TOC is rebuilt before the template controller writes it, using the request
        // body and the overwrite flag. The written file's path is then registered as a custom
        // template, and that template's TOC is returned.
        dossierToc.rebuild();
        
        java.nio.file.Path templatePath = tocTemplateCtrl.saveTemplate(tocInfo, dossierToc, overwrite);
        return tocTemplateCtrl.addCustomTemplate(templatePath);
    }

    @POST
    @Path("/create/node/{id}/{level}")
    @Produces(MediaType.APPLICATION_JSON)
    public TOC_NODE createNode(@PathParam("id") UUID relativeNodeId, @PathParam("level") String nodeLevel, TOC_NODE newNode) {
    
        TOC_NODE relativeNode = tocNodeCtrl.getById(relativeNodeId);

        newNode.setToc(relativeNode.getToc());
        newNode.setDossierVersion(relativeNode.getDossierVersion());
        // Nodes created here are flagged as origin nodes and take their TOC and dossier version
        // from the relative node.
        newNode.setOrigin(true);

        // Level "sibling", in any case, places the node next to the relative node; any other value
        // makes it the relative node's last child.
        if("sibling".equalsIgnoreCase(nodeLevel)){
            if(relativeNode.getParent() == null){
                TOC toc = relativeNode.getToc();
                
                newNode.setParent(null);
                // A new root-level node goes after all existing roots: with three roots at 0, 1
                // and 2 it gets position 3.
                newNode.setPosition((int)toc.getNodes().stream()
                    .filter(node -> node.getParent() == null)
                    .count());
                
                toc.getNodes().add(newNode);
                toc = update(toc);
                // After the TOC is saved, the last element of its node collection is returned as
                // the created node.
                return toc.getNodes().stream().reduce((prev, next) -> next).orElse(null);
            }
            //For a sibling, add the new node under the relative node's parent
            else {
                relativeNode = relativeNode.getParent();
            }
        }

        newNode.setParent(relativeNode);
        // The new node is appended after the parent's existing children; the value returned is the
        // saved parent, not the new node itself.
        newNode.setPosition(relativeNode.getChildren().size());
        
        relativeNode.getChildren().add(newNode);
        return tocNodeCtrl.update(relativeNode);
    }

    @PUT
    @Path("/move/node/{id}/up")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional(Transactional.TxType.REQUIRED)
    public void moveTocNodeUp(@PathParam("id") UUID nodeId, TocNodeDto tocNode) {
        TOC_NODE node = tocNodeCtrl.getById(nodeId);

        int nodePos = node.getPosition();
        
        // The first node in its group cannot move up.
        if (nodePos == 0) {
            return;
        }

        moveTocNode(node, nodePos - 1);
    }

    @PUT
    @Path("/move/node/{id}/down")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional(Transactional.TxType.REQUIRED)
    public void moveTocNodeDown(@PathParam("id") UUID nodeId, TocNodeDto tocNode) {
        
        TOC_NODE node = tocNodeCtrl.getById(nodeId);

        int nodePos = node.getPosition();
        long lastPos = 0;
        
        //When node position is "root", count only node level 0, 
        //For other - check parent
        if(node.getParent() == null){
            // lastPos is the highest position in the node's group, counted among roots or among
            // nodes with the same parent id: four siblings give 3, so a node at 3 does not move
            // down.
            lastPos = node.getToc().getNodes().stream()
                    .filter(tn -> tn.getParent() == null)
                    .count() - 1;
        } else {
            lastPos = node.getToc().getNodes().stream()
                    .filter(tn -> tn.getParent() != null && tn.getParent().getId().equals(node.getParent().getId()))
                    .count() - 1;
        }

        if (nodePos >= lastPos) {
            return;
        }

        moveTocNode(node, nodePos + 1);
    }

    private void moveTocNode(TOC_NODE node, int changeNodePos) {
        
        // A null parent id stands for the root group, so roots are only swapped with other roots.
        UUID parentId = node.getParent() == null ? null : node.getParent().getId();
        
         // find next/previous sibling
         Optional<TOC_NODE> sibling = node.getToc().getNodes().stream()
             .filter(tn -> {
                 if (tn.getPosition() == changeNodePos){
                     
                     if(tn.getParent() == null){
                         return parentId == null;
                     }
                     else {
                         return parentId != null && tn.getParent().getId().equals(parentId);
                     }
                 }
                 
                 return false;
             })
             .findFirst();
         
         // The neighbour at the target position takes over the moving node's old position; if none
         // is found, the node still takes the new position.
         if (sibling.isPresent()) {
             sibling.get().setPosition(node.getPosition());
             tocNodeCtrl.update(sibling.get());
         }
 
         node.setPosition(changeNodePos);
         tocNodeCtrl.update(node);
    }

    @DELETE
    @Path("/delete/node/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional(Transactional.TxType.REQUIRED)
    public void deleteTocNode(@PathParam("id") UUID nodeId) {
        
        TOC_NODE deleteNode = tocNodeCtrl.getById(nodeId);
        TOC toc = deleteNode.getToc();

        // The TOC's removeNode returns the ids of the nodes to drop. They are removed from the
        // TOC's node collection and the TOC is saved before each node is deleted by id.
        List<UUID> removeNodeIds = toc.removeNode(nodeId);
        toc.getNodes().removeIf(node -> removeNodeIds.contains(node.getId()));
        
        update(toc);

        for(UUID removeNodeId : removeNodeIds){
            tocNodeCtrl.deleteById(removeNodeId);
        }
    }

    @GET
    @Path("/template")
    @Produces(MediaType.APPLICATION_JSON)
    public TocTemplatesDto getTocTemplates(){
        
        // Standard and custom template ids are returned as two separate lists, each sorted.
        return new TocTemplatesDto(
            tocTemplateCtrl.getStandardTemplates().stream()
                .map(tt -> tt.getTemplateId())
                .sorted()
                .collect(Collectors.toList()),
            tocTemplateCtrl.getCustomTemplates().stream()
                .map(tt -> tt.getTemplateId())
                .sorted()
                .collect(Collectors.toList())
        );
    }

    @GET
    @Path("/template/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public TOC getTocTemplateById(@PathParam("id") String id){
        
        Optional<TOC> tocTemplate = tocTemplateCtrl.getTemplate(id);
        // An unknown template id is reported as an entity not found for the TOC type.
        if(!tocTemplate.isPresent()){
            throw new BuilderException(BuilderError.BE_2000_ENTITY_NOT_FOUND_BY_ID, TOC.class.toString(), id);
        }
        return tocTemplate.get();
    }

    @DELETE
    @Path("/template/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public TOC deleteTocTemplateById(@PathParam("id") String id){

        // Deletion and its return value are left entirely to the template controller.
        return tocTemplateCtrl.deleteTemplate(id);
    }
}
