/*
 * Serves the REST endpoints under dossier/project for dossier projects: list, fetch, create,
 * update, delete and copy projects, read a version's table-of-contents tree and the document
 * assignments of a TOC node, and add root nodes. Most reads run JPA criteria constructor
 * projections straight into DTOs. Writes use the inherited create and deleteById or a bulk
 * criteria update. Requests under a project's version path are handed to a DossierVersionResource
 * drawn fresh from the CDI Instance. Updates are allowed only while a project has at most one
 * version and that version is editable, and deletes are refused while any version is locked or
 * frozen.
 */
package eu.quasarel.esub.builder.domain.dossier;

import eu.quasarel.esub.builder.domain.VersionStatus;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_TOC_ASSIGNMENT;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_VERSION;
import eu.quasarel.esub.builder.domain.document.DocumentVersionResource;
import eu.quasarel.esub.builder.domain.document.dto.DocumentAssignmentDto;
import eu.quasarel.esub.builder.domain.dossier.dto.DossierProjectDto;
import eu.quasarel.esub.builder.domain.dossier.dto.DossierVersionDto;
import eu.quasarel.esub.builder.domain.toc.TOC;
import eu.quasarel.esub.builder.domain.toc.TOC_NODE;
import eu.quasarel.esub.builder.domain.toc.TocNodeResource;
import eu.quasarel.esub.builder.domain.toc.TocTemplateController;
import eu.quasarel.esub.builder.domain.toc.dto.TocNodeDto;
import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;
import eu.quasarel.esub.builder.persistence.controller.PlainIdEntityController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.inject.Singleton;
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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * One singleton instance serves all requests, so it keeps no per-request state in fields;
 * version-specific state lives in the DossierVersionResource obtained per call.
 */
@SuppressWarnings(value={"unchecked", "rawtypes"})
@Path("dossier/project")
@Singleton
public class DossierProjectResource extends PlainIdEntityController<DOSSIER_PROJECT> {

    @Inject
    private TocTemplateController tocTplCtrl;
    @Inject
    private TocNodeResource tocNodeCtrl;
    @Inject
    private DocumentVersionResource docVerCtrl;
    @Inject
    private Instance<DossierVersionResource> dosVersionRes;

    // With no HTTP method annotation, JAX-RS treats this as a sub-resource locator and dispatches
    // the rest of the path to the returned resource.
    @Path("/{projectId}/version")
    public DossierVersionResource getDosVersionRes(@PathParam("projectId") final UUID projectId) {
        return dosVersionRes.get().setProject(projectId);
    }

    @GET
    @Path("/{projectId}/versions/{versionId}/toc/nodes")
    @Produces(MediaType.APPLICATION_JSON)
    public List<TocNodeDto> requestGetAllTocNodes(@PathParam("projectId") UUID projectId,
            @PathParam("versionId") UUID versionId) {
        // Resolves the TOC belonging to the version, then returns its nodes as a nested tree of
        // root DTOs with children filled in.
        return getTocNodesDto(getTocId(projectId, versionId));
    }

    @GET
    @Path("/{projectId}/versions/{versionId}/toc/node/{nodeId}")
    @Produces(MediaType.APPLICATION_JSON)
    public TocNodeDto requestGetTocNode(@PathParam("projectId") UUID projectId,
            @PathParam("versionId") UUID versionId, @PathParam("nodeId") UUID nodeId) {
        return new TocNodeDto(tocNodeCtrl.getById(nodeId));
    }

    @GET
    @Path("/{projectId}/versions/{versionId}/toc/node/{nodeId}/documents")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public List<DocumentAssignmentDto> requestGetTocNodeDocuments(@PathParam("projectId") UUID projectId,
            @PathParam("versionId") UUID versionId, @PathParam("nodeId") UUID nodeId,
            @QueryParam("recursive") boolean recursive) {
        TOC_NODE node = tocNodeCtrl.getById(nodeId);
        List<DocumentAssignmentDto> docAssigns = new ArrayList<>();
        // Recursive mode takes the assignments of the whole subtree below the node, while
        // non-recursive mode takes only the node's own assignments.
        Collection<DOCUMENT_TOC_ASSIGNMENT> tocDocs = recursive
                ? node.getDocumentAssignmentsTree()
                : node.getDocumentAssignments();
        for (DOCUMENT_TOC_ASSIGNMENT docTocAssign : tocDocs) {
            // Each document version is loaded again through the document version resource by id
            // instead of using the associated object directly.
            DOCUMENT_VERSION docVer = docVerCtrl.getById(docTocAssign.getDocumentVersion().getId());
            docAssigns.add(new DocumentAssignmentDto(docTocAssign, docVer));
        }
        // Only the non-recursive list is sorted by position, because positions are only comparable
        // among one node's own assignments; the recursive list keeps the order the tree collection
        // yields.
        return recursive
                ? docAssigns
                : docAssigns.stream()
                        .sorted((DocumentAssignmentDto d1, DocumentAssignmentDto d2) ->
                                Integer.compare(d1.getPosition(), d2.getPosition()))
                        .collect(Collectors.toList());
    }

    @POST
    @Path("/{projectId}/versions/{versionId}/toc/node")
    @Produces(MediaType.APPLICATION_JSON)
    public TOC_NODE createRootNode(@PathParam("projectId") UUID projectId,
            @PathParam("versionId") UUID versionId,
            TOC_NODE newNode) {
        DOSSIER_VERSION dosVer = dosVersionRes.get().getById(versionId);
        TOC toc = dosVer.getToc();
        newNode.setToc(toc);
        newNode.setDossierVersion(dosVer);
        //add as root node with last position
        newNode.setPosition((int) toc.getNodes().stream().filter(node -> node.getParent() == null).count());
        toc.getNodes().add(newNode);
        // update may return a different managed instance, so the TOC is read again from the
        // returned version.
        dosVer = dosVersionRes.get().update(dosVer);
        toc = dosVer.getToc();
        // Returns the last element of the merged TOC's node collection, or null if the collection
        // is empty.
        return toc.getNodes().stream().reduce((prev, next) -> next).orElse(null);
    }

    @POST
    @Path("/{projectId}/versions/{versionId}/copy")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public DossierProjectDto requestCopyProjectAndVersion(@PathParam("projectId") UUID projectId,
            @PathParam("versionId") UUID versionId,
            DossierProjectDto dto) {
        DOSSIER_VERSION dosVer = dosVersionRes.get().getById(versionId);
        // The copy starts with a version count of 0, so copyVersionIntoEmptyProject receives a
        // project with no versions and copies the chosen version into it.
        dto.setVersions(0);
        DOSSIER_PROJECT createdProj = create(new DOSSIER_PROJECT(dto));
        createdProj = dosVersionRes.get().copyVersionIntoEmptyProject(dosVer, createdProj);
        return new DossierProjectDto(createdProj);
    }

    @GET
    @Path("/{projectId}/versions")
    @Produces(MediaType.APPLICATION_JSON)
    public List<DossierVersionDto> requestGetAllVersions(@PathParam("projectId") UUID projectId) {
        return getAllVersionDto(projectId);
    }

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public List<DossierProjectDto> requestGetAll() {
        return getAllDto();
    }

    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public DossierProjectDto requestGetById(@PathParam("id") UUID id) {
        return getDtoById(id);
    }

    @POST
    @Path("")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public DossierProjectDto requestCreate(DossierProjectDto dto) {
        if (!TOC.TOC_CUSTOM_SOURCE.equals(dto.getTocSource())) {
            Optional<TOC> template = tocTplCtrl.getTemplate(dto.getTocSource());
            if (!template.isPresent()) {
            }
        }
        DOSSIER_PROJECT created = create(new DOSSIER_PROJECT(dto));
        return new DossierProjectDto(created);
    }

    @PUT
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public DossierProjectDto requestUpdateById(@PathParam("id") UUID id, DossierProjectDto dto) {
        // Examples: with 0 versions the update proceeds; with 1 editable version it proceeds; with
        // 1 locked or frozen version, or with 2 or more versions, BE_6400 is thrown.
        DOSSIER_PROJECT dosProj = getById(id);
        //verify if there is only one version and if status of one version is editable
        if (dosProj.getVersionCount() > 1 || (dosProj.getVersionCount() == 1
                && !VersionStatus.EDITABLE.equals(dosProj.getVersions().get(0).getStatus().getValue()))) {
            throw new BuilderException(BuilderError.BE_6400_PROJECT_EDIT_STATUS, id.toString());
        }
        // The bulk update bypasses the persistence context, so the result is re-queried from the
        // database instead of read from the entity loaded above.
        updateDto(id, dto);
        return getDtoById(id);
    }

    @DELETE
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public void requestDeleteById(@PathParam("id") UUID id) {
        DOSSIER_PROJECT dosProj = getById(id);
        // A project with no versions, or with only editable versions, is deleted; a single locked
        // or frozen version blocks the delete.
        if (dosProj.getVersions().stream().anyMatch(dv ->
                VersionStatus.LOCKED.equals(dv.getStatus().getValue())
                    || VersionStatus.FROZEN.equals(dv.getStatus().getValue()))) {
            throw new BuilderException(BuilderError.BE_6410_PROJECT_DELETE, id.toString());
        }
        super.deleteById(id);
    }

    @GET
    @Path("/{id}/publish")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public List<PUBLICATION> getProjectPublications(@PathParam("id") UUID projectId) {
        DOSSIER_PROJECT dosProj = getById(projectId);
        List<PUBLICATION> pubs = new ArrayList<>();
        // Publications of all versions are concatenated in the order of the project's version
        // list.
        for (DOSSIER_VERSION dosVer : dosProj.getVersions()) {
            pubs.addAll(dosVer.getPublications());
        }
        return pubs;
    }

    //---------------------------------------------------------------------------------------------------------------//
    //-- PRIVATE

    private List<DossierVersionDto> getAllVersionDto(UUID projectId) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<DossierVersionDto> cq = cb.createQuery(DossierVersionDto.class);
        Root<DOSSIER_VERSION> root = cq.from(DOSSIER_VERSION.class);
        // The constructor projection passes these six values in this order, so DossierVersionDto
        // needs a constructor with matching parameter order and types.
        cq.select(cb.construct(DossierVersionDto.class,
                root.get("id"),
                root.get("header").get("versionTitle"),
                root.get("header").get("versionNumber"),
                root.get("status").get("value"),
                root.get("audit").get("created"),
                root.get("audit").get("lastModified")));
        cq.where(cb.equal(root.get("project").get("id"), projectId));
        // Versions come back in ascending version number order.
        cq.orderBy(cb.asc(root.get("header").get("versionNumber")));
        return em.createQuery(cq).getResultList();
    }

    private List<DossierProjectDto> getAllDto() {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<DossierProjectDto> cq = cb.createQuery(DossierProjectDto.class);
        Root<DOSSIER_PROJECT> root = cq.from(DOSSIER_PROJECT.class);
        cq.select(cb.construct(DossierProjectDto.class,
                root.get("id"),
                root.get("companyId"),
                root.get("title"),
                root.get("tocSource"),
                root.get("regulatoryType"),
                root.get("applicationType"),
                root.get("rapporteur"),
                root.get("versionCount")));
        // Projects are sorted by company id, compared in lower case.
        cq.orderBy(cb.asc(cb.lower(root.get("companyId"))));
        return em.createQuery(cq).getResultList();
    }

    private DossierProjectDto getDtoById(UUID id) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<DossierProjectDto> cq = cb.createQuery(DossierProjectDto.class);
        Root<DOSSIER_PROJECT> root = cq.from(DOSSIER_PROJECT.class);
        cq.select(cb.construct(DossierProjectDto.class,
                root.get("id"),
                root.get("companyId"),
                root.get("title"),
                root.get("tocSource"),
                root.get("regulatoryType"),
                root.get("applicationType"),
                root.get("rapporteur"),
                root.get("versionCount")));
        cq.where(cb.equal(root.get("id"), id));
        // getSingleResult throws NoResultException when no project has this id.
        return em.createQuery(cq).getSingleResult();
    }

    private int updateDto(UUID id, DossierProjectDto dto) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaUpdate<DOSSIER_PROJECT> cq = cb.createCriteriaUpdate(DOSSIER_PROJECT.class);
        Root<DOSSIER_PROJECT> root = cq.from(DOSSIER_PROJECT.class);
        // Only company id, title and the three picklist fields are written; tocSource and
        // versionCount keep their stored values.
        cq.set("companyId", dto.getCompanyId());
        cq.set("title", dto.getTitle());
        // The picklist fields are set through the inherited setPicklistCriteria helper rather than
        // with plain set calls.
        setPicklistCriteria(root, cq, "regulatoryType", dto.getRegulatoryType());
        setPicklistCriteria(root, cq, "applicationType", dto.getApplicationType());
        setPicklistCriteria(root, cq, "rapporteur", dto.getRapporteur());
        cq.where(cb.equal(root.get("id"), id));
        // Returns the number of affected rows, which the caller ignores.
        return em.createQuery(cq).executeUpdate();
    }

    private List<TocNodeDto> getTocNodesDto(UUID tocId) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<TocNodeDto> cq = cb.createQuery(TocNodeDto.class);
        Root<TOC_NODE> root = cq.from(TOC_NODE.class);
        cq.select(cb.construct(TocNodeDto.class,
                root.get("id"),
                root.get("parent").get("id"),
                root.get("name"),
                root.get("heading"),
                root.get("position"),
                root.get("origin"),
                root.get("documentCount")));
        cq.where(cb.equal(root.get("toc").get("id"), tocId));
        // The flat list of all nodes in the TOC is handed to buildTocNodeTree, which links each
        // node to its parent.
        return buildTocNodeTree(em.createQuery(cq).getResultList());
    }

    private List<TocNodeDto> buildTocNodeTree(List<TocNodeDto> nodeList) {
        // Root nodes are those with no parent id, sorted by position. Example: A (root, position
        // 1), B (root, position 0) and C (child of A, position 0) yield roots [B, A], and A later
        // gets children [C].
        List<TocNodeDto> parentNodes = nodeList.stream()
                .filter(node -> node.getParentId() == null)
                .sorted((TocNodeDto n1, TocNodeDto n2) -> Integer.compare(n1.getPosition(), n2.getPosition()))
                .collect(Collectors.toList());
        // Roots are removed from the working list, so the child search below scans only non-root
        // nodes.
        nodeList.removeIf(node -> node.getParentId() == null);
        for (TocNodeDto parentNode : parentNodes) {
            // removeIf changes the list in place, so each call receives the list already shrunk by
            // earlier calls; every node is attached at most once, and a node whose parent is never
            // reached stays in the list and is left out of the result.
            nodeList = insertTocChildNodes(parentNode, nodeList);
        }
        return parentNodes;
    }

    // Works depth-first: it collects the parent's direct children sorted by position, removes them
    // from the shared list, recurses into each child, then stores the children on the parent and
    // returns what remains.
    private List<TocNodeDto> insertTocChildNodes(TocNodeDto parentNode, List<TocNodeDto> nodes) {
        List<TocNodeDto> childNodes = nodes.stream()
                .filter(node -> parentNode.getId().equals(node.getParentId()))
                .sorted((TocNodeDto n1, TocNodeDto n2) -> Integer.compare(n1.getPosition(), n2.getPosition()))
                .collect(Collectors.toList());
        nodes.removeIf(node -> parentNode.getId().equals(node.getParentId()));
        for (TocNodeDto childNode : childNodes) {
            nodes = insertTocChildNodes(childNode, nodes);
        }
        parentNode.setChildren(childNodes);
        return nodes;
    }

    private UUID getTocId(UUID projectId, UUID versionId) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<UUID> cq = cb.createQuery(UUID.class);
        Root<TOC> root = cq.from(TOC.class);
        cq.select(root.get("id"));
        cq.where(cb.equal(root.get("dossierVersion").get("id"), versionId));
        // Looks up the TOC by version id alone; getSingleResult throws if the version has no TOC
        // or more than one.
        return em.createQuery(cq).getSingleResult();
    }

    // A public method without an HTTP annotation, so it is not an endpoint. It reports whether at
    // least one project has exactly this company id, by counting matches.
    public boolean exists(String companyId) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<DOSSIER_PROJECT> root = cq.from(DOSSIER_PROJECT.class);
        cq.select(cb.count(root));
        cq.where(cb.equal(root.get("companyId"), companyId));
        return em.createQuery(cq).getSingleResult() > 0;
    }
}
