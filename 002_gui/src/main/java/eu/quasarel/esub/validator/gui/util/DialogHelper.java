package eu.quasarel.esub.validator.gui.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows error messages to the user and logs them.
 */
public final class DialogHelper {

	private static final Logger log = LogManager.getLogger(DialogHelper.class);

	private DialogHelper() {
	}

	public static void showError(Composite parent, String message) {
		showError(parent, message, null);
	}

	/**
	 * The cause, if there is one, is shown below the message.
	 */
	public static void showError(Composite parent, String message, Throwable cause) {
		// Logged first, because the dialog blocks until the user closes it.
		log.error(message, cause);
		// The cause is shown through its toString, which gives its class and message.
		MessageDialog.openError(parent.getShell(), "Error", cause == null ? message : message + "\n\n" + cause);
	}
}
