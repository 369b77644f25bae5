/*
 * REST endpoints for legal entities, built on PlainIdEntityResource. It lists them sorted by name,
 * refuses deletion while any DOSSIER_VERSION names the entity as sender or recipient, and looks
 * one up by name. Queries use the inherited entity manager em.
 */
package eu.quasarel.esub.builder.domain.core.legal;

import eu.quasarel.esub.builder.domain.dossier.DOSSIER_VERSION;
import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;
import eu.quasarel.esub.builder.rs.PlainIdEntityResource;

import java.util.List;
import java.util.UUID;

import javax.enterprise.context.Dependent;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;
import javax.transaction.Transactional;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Dependent
public class LegalEntityResource extends PlainIdEntityResource<LEGAL_ENTITY> {

	@GET
	@Path(value="/")
	@Produces(MediaType.APPLICATION_JSON)
	@Override
	public List<LEGAL_ENTITY> requestGetAll(){
		return getAll("name");
	}
	
	@DELETE
	@Path(value="/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@Transactional
	@Override
	public void requestDeleteById(@PathParam("id") UUID id) {
		// The check and the delete share one transaction. A referenced entity raises BE_6900 with
		// its id and is left in place.
		if (isUsedInDossiers(id)) throw new BuilderException(BuilderError.BE_6900_LEGAL_ENTITY_DELETE_USED, id.toString());
		super.deleteById(id);
	}

	/**
	 * Counts dossier versions whose sender id or recipient id equals the given id. Any match
	 * returns true and blocks the delete.
	 */
	private boolean isUsedInDossiers(UUID legalEntityId) {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<Long> cq = cb.createQuery(Long.class);
		Root<DOSSIER_VERSION> root = cq.from(DOSSIER_VERSION.class);	
		
		cq.select(cb.count(cq.from(DOSSIER_VERSION.class)));
		cq.where(cb.or(
				cb.equal(root.get("sender").get("id"), legalEntityId),
				cb.equal(root.get("recipient").get("id"), legalEntityId))
			);
		
		return em.createQuery(cq).getSingleResult()>0;
		
	}

	/**
	 * Returns the first match or null. Names are unique on LEGAL_ENTITY, so at most one row is
	 * expected.
	 */
	public LEGAL_ENTITY findByName(String name){
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<LEGAL_ENTITY> cq = cb.createQuery(LEGAL_ENTITY.class);
		Root<LEGAL_ENTITY> root = cq.from(LEGAL_ENTITY.class);
		cq.where( cb.equal(root.get("name"), name));
		
		List<LEGAL_ENTITY> results = em.createQuery(cq).getResultList();
		return results.size()>0?results.get(0):null;
	}

}
