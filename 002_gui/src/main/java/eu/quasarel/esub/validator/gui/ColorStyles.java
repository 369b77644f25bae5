package eu.quasarel.esub.validator.gui;

import org.eclipse.swt.graphics.Color;

/**
 * Colors used to mark the state of a message in the GUI.
 */
public final class ColorStyles {

	/** Errors and failures */
	public static final Color DANGER = new Color(220, 53, 69);

	/**
	 * Only holds constants, which live as long as the class.
	 */
	private ColorStyles() {
	}
}
