/*
 * REST resource under document/family that creates, reads, updates and deletes document families
 * and lists their versions, built on the inherited entity controller and its entity manager.
 * Requests below /{familyId}/version are handed to a DocumentVersionResource bound to this
 * resource and the family id. Update and delete first load the family and refuse if any of its
 * versions has a status other than EDITABLE; delete also refuses while any version is used in a
 * dossier. Version lists and family updates go through criteria queries instead of loading and
 * changing entities.
 */
package eu.quasarel.esub.builder.domain.document;

import eu.quasarel.esub.builder.domain.VersionStatus;
import eu.quasarel.esub.builder.domain.document.dto.DocumentFamilyDto;
import eu.quasarel.esub.builder.domain.document.dto.DocumentVersionDto;
import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;
import eu.quasarel.esub.builder.persistence.controller.PlainIdEntityController;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.CriteriaUpdate;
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

@Path("document/family")
@Singleton
public class DocumentFamilyResource extends PlainIdEntityController<DOCUMENT_FAMILY> {

    /**
     * Looked up through Instance.get() at call time rather than held as one injected object.
     */
    @Inject
    private Instance<DocumentVersionResource> docVersionRes;

    /**
     * Sub-resource locator: having no HTTP method annotation, it makes JAX-RS forward every
     * request below /{familyId}/version to the returned resource, which is first given this
     * resource and the family id.
     */
    @Path("/{familyId}/version")
    public DocumentVersionResource getDocVersionRes(@PathParam("familyId") UUID familyId) {
        return docVersionRes.get().setFamily(this, familyId);
    }

    @GET
    @Path("/{familyId}/versions")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public List<DocumentVersionDto> requestGetAllVersions(@PathParam(value = "familyId") UUID familyId) {
        return getAllVersionDto(familyId);
    }

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public List<DocumentFamilyDto> requestGetAll() {
        List<DOCUMENT_FAMILY> resultList = getAll("companyId");
        // Each entity is converted to a DTO so the response carries no entity graph.
        return resultList.stream().map(df -> new DocumentFamilyDto(df)).collect(Collectors.toList());
    }

    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public DocumentFamilyDto requestGetById(@PathParam(value = "id") UUID id) {
        DOCUMENT_FAMILY docFamily = getById(id);
        return new DocumentFamilyDto(docFamily);
    }

    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public DocumentFamilyDto requestCreate(DocumentFamilyDto dto) {
        // The DTO becomes a new entity, is stored through the inherited create, and the stored
        // result is returned as a DTO.
        return new DocumentFamilyDto(this.create(new DOCUMENT_FAMILY(dto)));
    }

    @PUT
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public DocumentFamilyDto requestUpdateById(@PathParam(value = "id") UUID id, DocumentFamilyDto dto) {
        DOCUMENT_FAMILY docFam = getById(id);
        // A family with no versions passes, since anyMatch on an empty stream is false; a single
        // non-EDITABLE version blocks the update with BE_6200_FAMILY_EDIT_STATUS.
        boolean anyNotEditable = docFam.getVersions().stream().anyMatch(docV -> !VersionStatus.EDITABLE.equals(docV.getStatus().getValue()));
        if(anyNotEditable) {
            throw new BuilderException(BuilderError.BE_6200_FAMILY_EDIT_STATUS, id.toString());
        }
        // The bulk criteria update bypasses the persistence context, so refresh reloads the family
        // loaded above; without it getById could return the old companyId and title.
        updateDto(id, dto);
        refresh(docFam);

        return new DocumentFamilyDto(getById(id));
    }

    @DELETE
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public void requestDeleteById(@PathParam(value = "id") UUID id) {
        DOCUMENT_FAMILY docFam = getById(id);
        // Status is checked before dossier use, so a family with a non-editable version reports
        // BE_6210 even if it is also used in a dossier.
        boolean anyNotEditable = docFam.getVersions().stream().anyMatch(docV -> !VersionStatus.EDITABLE.equals(docV.getStatus().getValue()));
        if(anyNotEditable) {
            throw new BuilderException(BuilderError.BE_6210_FAMILY_DELETE, id.toString());
        }
        DocumentVersionResource docVerCtrl = docVersionRes.get();
        // Runs one isUsedInDossiers check per version and stops at the first version found in use.
        boolean usedInDossier = docFam.getVersions().stream().anyMatch(docV ->  docVerCtrl.isUsedInDossiers(docV.getId()) );
        if(usedInDossier) {
            throw new BuilderException(BuilderError.BE_6220_FAMILY_DELETE_USED, id.toString());
        }
        super.deleteById(id);
    }

    // *******************************************************************************
    // ***** HELPER METHODS                                                      *****
    // *******************************************************************************

    private List<DocumentVersionDto> getAllVersionDto(UUID familyId) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<DocumentVersionDto> cq = cb.createQuery( DocumentVersionDto.class );
        Root<DOCUMENT_VERSION> root = cq.from(DOCUMENT_VERSION.class);
        // cb.construct calls a DocumentVersionDto constructor taking these eight values in this
        // order, so adding or reordering values needs a matching constructor.
        cq.select(cb.construct(DocumentVersionDto.class,
                root.get("id"),
                root.get("family").get("id"),
                root.get("title"),
                root.get("confidential"),
                root.get("versionTag"),
                root.get("status").get("value"),
                root.get("audit").get("created"),
                root.get("audit").get("lastModified")
        ));
        // Results are limited to the given family and ordered by creation time, newest first.
        cq.where(cb.equal(root.get("family").get("id"), familyId));
        cq.orderBy(cb.desc(root.get("audit").get("created")));
        TypedQuery<DocumentVersionDto> tq = em.createQuery(cq);
        return tq.getResultList();
    }

    private int updateDto(UUID id, DocumentFamilyDto dto) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaUpdate<DOCUMENT_FAMILY> cq = cb.createCriteriaUpdate(DOCUMENT_FAMILY.class);
        Root<DOCUMENT_FAMILY> root = cq.from(DOCUMENT_FAMILY.class);
        // Only companyId and title are written; other family fields and its versions are left as
        // they are.
        cq.set("companyId", dto.getCompanyId());
        cq.set("title", dto.getTitle());
        cq.where(cb.equal(root.get("id"), id));
        return em.createQuery(cq).executeUpdate();
    }

    public Optional<DOCUMENT_FAMILY> getByCompanyId(String companyId) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<DOCUMENT_FAMILY> cq = cb.createQuery( DOCUMENT_FAMILY.class );
        Root<DOCUMENT_FAMILY> root = cq.from(DOCUMENT_FAMILY.class);
        cq.where(cb.equal(root.get("companyId"), companyId));
        TypedQuery<DOCUMENT_FAMILY> tq = em.createQuery(cq);
        List<DOCUMENT_FAMILY> results = tq.getResultList();
        // No ordering is applied, so if several families share a company id, which one is returned
        // depends on the database; no match yields an empty Optional.
        return results.size() >= 1 ? Optional.of(results.get(0)) : Optional.empty();
    }

}
