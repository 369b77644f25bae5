/*
 * Registers the JAX-RS application under the rest path and names its persistence unit.
 */
package eu.quasarel.esub.builder.rs;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("rest")
public class BuilderApplication extends Application {

    public static final String PERSISTENCE_UNIT = "esub-builder-persistence";

}
