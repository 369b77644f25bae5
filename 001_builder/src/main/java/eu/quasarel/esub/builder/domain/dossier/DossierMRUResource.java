/*
 * JAX-RS singleton serving GET dossier/mru. It returns a JSON list of dossier versions built
 * straight into DossierMRUDto by a criteria constructor expression, using the entity manager em
 * inherited from PlainIdEntityController. The list is sorted by header version number, highest
 * first, and capped at the requested amount.
 */
package eu.quasarel.esub.builder.domain.dossier;

import eu.quasarel.esub.builder.domain.dossier.dto.DossierMRUDto;
import eu.quasarel.esub.builder.persistence.controller.PlainIdEntityController;

import java.util.List;

import javax.inject.Singleton;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;
import javax.transaction.Transactional;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("dossier/mru")
@Singleton
public class DossierMRUResource extends PlainIdEntityController<DOSSIER_VERSION> {

	@GET
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	@Transactional
	public List<DossierMRUDto> requestGetMRU(@QueryParam("amount") int amount) {
		return getMRUDto(amount);
	}


	private List<DossierMRUDto> getMRUDto(int maxResults) {

		CriteriaBuilder cb = em.getCriteriaBuilder();

		CriteriaQuery<DossierMRUDto> cq = cb.createQuery(DossierMRUDto.class);

		Root<DOSSIER_VERSION> root = cq.from(DOSSIER_VERSION.class);

		// These seven selections must match a DossierMRUDto constructor in count, order and type.
		// A mismatch compiles but fails only when the query is built or run.
		cq.select(cb.construct(DossierMRUDto.class,
				root.get("project").get("id"),
				root.get("id"),
				root.get("project").get("companyId"),
				root.get("project").get("title"),
				root.get("header").get("versionNumber"),
				root.get("header").get("versionTitle"),
				root.get("status").get("value")
				));
		// Sorting is over all versions of all projects, with no grouping, so one project with many
		// high version numbers can fill the whole list.
		cq.orderBy(cb.desc(root.get("header").get("versionNumber")));

		return em.createQuery(cq).setMaxResults(maxResults).getResultList();
	}
}
