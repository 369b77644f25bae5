/*
 * Exposes POST endpoints under debug that reset the database or load the simple or incremental
 * sample data through DebugController. Each endpoint first checks the test.resetdb flag, so all
 * three share that one switch, and the class-level @Transactional runs each call in a transaction.
 */
package eu.quasarel.esub.builder.debug;

import static eu.quasarel.esub.builder.BuilderConstants.CFG_TEST_RESETDB;

import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;
import eu.quasarel.esub.builder.persistence.controller.DBSchemaController;

import javax.inject.Inject;
import javax.transaction.Transactional;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.configuration2.Configuration;

@Path("debug")
@Transactional
public class DebugResource {

	@Inject
	private DBSchemaController dbCtrl;
	@Inject
	private DebugController testCtrl;
	@Inject
	private Configuration cfg;

	@POST
	@Path("/cleardb")
	@Produces(MediaType.APPLICATION_JSON)
	public void resetDB() {
		// The check runs before any change, so with the flag off the database is left untouched.
		checkTestEnabled("resetdb");
		dbCtrl.reset();
	}

	@POST
	@Path("/data/simple")
	@Produces(MediaType.APPLICATION_JSON)
	public void simple() throws Exception {
		checkTestEnabled("data/simple");
		testCtrl.createSimplePublishScenario();
	}

	@POST
	@Path("/data/incremental")
	@Produces(MediaType.APPLICATION_JSON)
	public void incremental() throws Exception {
		checkTestEnabled("data/incremental");
		testCtrl.createIncrementalPublishScenario();
	}


	/** The debug jobs run only where "test.resetdb" is true; a missing key counts as false. */
	private void checkTestEnabled(String method) {
		// When off, the BuilderException carries BE_3000_METHOD_UNSUPPORTED with "test" and the
		// endpoint path, e.g. data/simple.
		if (!cfg.getBoolean(CFG_TEST_RESETDB, false)) {
			throw new BuilderException(BuilderError.BE_3000_METHOD_UNSUPPORTED, "test", method);
		}
	}
}
