/*
 * Looks up the import row for a dossier version id with a Criteria query on the version's id. It
 * returns the first match, or null when none exists, and uses the entity manager inherited from
 * the base controller.
 */
package eu.quasarel.esub.builder.importer.caddy;

import eu.quasarel.esub.builder.persistence.controller.PlainIdEntityController;

import java.util.UUID;

import javax.enterprise.context.Dependent;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

@Dependent
public class CaddyImportController extends PlainIdEntityController<CADDY_IMPORT> {

  public CADDY_IMPORT getByVersionId(UUID dosVersionId) {
    CriteriaBuilder cb = em.getCriteriaBuilder();
    CriteriaQuery<CADDY_IMPORT> cq = cb.createQuery(CADDY_IMPORT.class);
    Root<CADDY_IMPORT> root = cq.from(CADDY_IMPORT.class);
    cq.select(root);
    cq.where(
      cb.equal(root.get("version").get("id"), dosVersionId)
    );
    return em.createQuery(cq).getResultStream().findFirst().orElse(null);
  }


}
