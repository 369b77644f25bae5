/*
 * Sub-resource locator that hands every request under import/caddy to the injected caddy import
 * resource.
 */
package eu.quasarel.esub.builder.importer;

import eu.quasarel.esub.builder.importer.caddy.CaddyImportResource;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.Path;

@Path("import")
@Singleton
public class ImportResource {

  @Inject
  private CaddyImportResource caddyImportResource;

  @Path("caddy")
  public Object getCaddyImportResource(){
    return caddyImportResource;
  }

}
