/*
 * Declares a singleton JAX-RS resource at path dossier/project with no request methods.
 */
package eu.quasarel.esub.builder.domain.dossier.header;

import javax.inject.Singleton;
import javax.ws.rs.Path;

@Singleton
@Path("dossier/project")
public class DossierHeaderResource {
}
