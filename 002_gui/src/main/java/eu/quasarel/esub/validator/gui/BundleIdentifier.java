package eu.quasarel.esub.validator.gui;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Gives access to the validator's own bundle and the images it ships.
 */
public final class BundleIdentifier {

	private BundleIdentifier() {
	}

	/**
	 * The bundle that loaded this class, which is the validator's own bundle.
	 */
	public static Bundle getBundle() {
		return FrameworkUtil.getBundle(BundleIdentifier.class);
	}

	/**
	 * Loads an image from the bundle; the path is relative to the bundle root, e.g. "logo/logo-48.gif".
	 */
	public static Image getIconImage(String path) throws IOException {
		try (InputStream in = getBundle().getEntry(path).openStream()) {
			// The image belongs to the current display, so this must run on the UI thread. The
			// caller owns the image and disposes it.
			return new Image(Display.getCurrent(), in);
		}
	}
}
