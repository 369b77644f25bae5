package eu.quasarel.esub.validator.gui.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;

/**
 * Opens web pages in the desktop's browser.
 */
public final class URLHelper {

	private static final Logger log = LogManager.getLogger(URLHelper.class);

	private URLHelper() {
	}

	/**
	 * Hands the URL to the desktop's default program for it; if there is none, the user is told.
	 */
	public static void open(Composite parent, String url) {
		log.debug("Opening <{}> in the browser", url);
		// launch gives false when no program takes the URL, and then the user is told.
		if (!Program.launch(url)) {
			DialogHelper.showError(parent, "Could not open <" + url + "> in the desktop's browser");
		}
	}
}
