/*
 * REST endpoint under document/mru that returns the most recently modified document versions,
 * newest first, each flattened with its family's id, company id and title into a DocumentMRUDto.
 * The amount query parameter caps the number of rows through setMaxResults.
 */
package eu.quasarel.esub.builder.domain.document;

import eu.quasarel.esub.builder.domain.document.dto.DocumentMRUDto;
import eu.quasarel.esub.builder.persistence.controller.PlainIdEntityController;

import java.util.List;

import javax.inject.Singleton;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;
import javax.transaction.Transactional;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("document/mru")
@Singleton
public class DocumentMRUResource extends PlainIdEntityController<DOCUMENT_VERSION> {

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public List<DocumentMRUDto> requestGetMRU(@QueryParam("amount") int amount) {
        // An absent amount arrives as 0 for this primitive parameter; a negative amount makes
        // setMaxResults throw IllegalArgumentException.
        return getMRUDto(amount);
    }

    // ****************************************************************************************************************
    // ***** HELPER METHODS                                                                                       *****
    // ****************************************************************************************************************

    private List<DocumentMRUDto> getMRUDto(int maxResults) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<DocumentMRUDto> cq = cb.createQuery( DocumentMRUDto.class );
        Root<DOCUMENT_VERSION> root = cq.from(DOCUMENT_VERSION.class);
        // The family paths in the selection form an inner join, so versions with no family are
        // left out of the list.
        cq.select(cb.construct(DocumentMRUDto.class,
                root.get("family").get("id"),
                root.get("id"), // version id
                root.get("family").get("companyId"),
                root.get("family").get("title"),
                root.get("title"),
                root.get("versionTag"),
                root.get("status").get("value")
        ));
        // Ordered by the audit's lastModified time, so the most recent edit comes first.
        cq.orderBy(cb.desc(root.get("audit").get("lastModified")));
        TypedQuery<DocumentMRUDto> tq = em.createQuery(cq).setMaxResults(maxResults);
        return tq.getResultList();
    }
}
