/*
 * REST endpoints for components, built on PlainIdEntityResource. It lists components sorted by
 * name, deletes only when no composition references the component, and looks one up by name.
 * Queries use the inherited entity manager em.
 */
package eu.quasarel.esub.builder.domain.core.component;

import eu.quasarel.esub.builder.domain.core.product.COMPOSITION;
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
public class ComponentResource extends PlainIdEntityResource<COMPONENT> {

	@GET
	@Path(value="/")
	@Produces(MediaType.APPLICATION_JSON)
	@Override
	public List<COMPONENT> requestGetAll(){
		return getAll("name");
	}
	
	@DELETE
	@Path(value="/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@Transactional
	@Override
	public void requestDeleteById(@PathParam("id") UUID id) {
		// The check and the delete run in one transaction. A referenced component raises BE_6850
		// with its id and is left in place.
		if (isUsedInCompositions(id)) throw new BuilderException(BuilderError.BE_6850_COMPONENT_DELETE_USED, id.toString());
		super.deleteById(id);
	}

	/**
	 * Returns true when the count query finds at least one COMPOSITION whose component id matches.
	 */
	private boolean isUsedInCompositions(UUID componentId) {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<Long> cq = cb.createQuery(Long.class);
		Root<COMPOSITION> root = cq.from(COMPOSITION.class);	
		
		cq.select(cb.count(cq.from(COMPOSITION.class)));
		cq.where(cb.equal(root.get("component").get("id"), componentId));
		
		return em.createQuery(cq).getSingleResult()>0;
	}
	
	/**
	 * Returns the first match or null. Names are unique on COMPONENT, so at most one row is
	 * expected.
	 */
	public COMPONENT findByName(String name){
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<COMPONENT> cq = cb.createQuery(COMPONENT.class);
		Root<COMPONENT> root = cq.from(COMPONENT.class);
		
		cq.where(cb.equal(root.get("name"), name));
		
		List<COMPONENT> results = em.createQuery(cq).getResultList();
		return results.size()>0?results.get(0):null;
	}
}
