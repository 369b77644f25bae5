/*
 * Serves products over REST: it lists all products and deletes one by id. It also looks a product
 * up by name for other code. A delete is refused with BE_6800 when dossier versions still
 * reference the product. That check is a count query run inside the same transaction, before the
 * inherited delete.
 */
package eu.quasarel.esub.builder.domain.core.product;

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

@Dependent
public class ProductResource extends PlainIdEntityResource<PRODUCT> {

  @Override
  @GET
  @Path("/")
  @Produces("application/json")
  public List<PRODUCT> requestGetAll() {
    return getAll("name");
  }

  @Override
  @DELETE
  @Path("/{id}")
  @Produces("application/json")
  @Transactional
  public void requestDeleteById(@PathParam("id") UUID id) {
    // The check runs first so that a product still in use is never removed; the exception carries
    // the id as text.
    if (isUsedInDossiers(id)) {
      throw new BuilderException(BuilderError.BE_6800_PRODUCT_DELETE_USED, id.toString());
    }
    super.deleteById(id);
  }

  private boolean isUsedInDossiers(UUID productId) {
    CriteriaBuilder cb = em.getCriteriaBuilder();
    CriteriaQuery<Long> cq = cb.createQuery(Long.class);
    Root<DOSSIER_VERSION> root = cq.from(DOSSIER_VERSION.class);
    cq.select(cb.count(cq.from(DOSSIER_VERSION.class)));
    cq.where(cb.equal(root.get("product").get("id"), productId));
    return em.createQuery(cq).getSingleResult() > 0;
  }

  public PRODUCT findByName(String name) {
    CriteriaBuilder cb = em.getCriteriaBuilder();

    CriteriaQuery<PRODUCT> cq = cb.createQuery(PRODUCT.class);
    Root<PRODUCT> root = cq.from(PRODUCT.class);
    cq.where(cb.equal(root.get("name"), name));
    List<PRODUCT> results = em.createQuery(cq).getResultList();
    // Returns the first hit, or null when no product has that name. With the unique name column,
    // at most one row can match.
    return results.size() > 0 ? results.get(0) : null;
  }
}
