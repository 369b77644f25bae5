package eu.quasarel.esub.validator.gui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * Builds the recurring widgets of the dialogs and parts.
 */
public final class GuiHelper {

	private GuiHelper() {
	}

	/**
	 * A titled group with a grid of the given number of columns, filling the parent's width if
	 * fillHorizontal is set.
	 */
	public static Group initGroup(Composite parent, String title, int columns, boolean fillHorizontal) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setLayout(new GridLayout(columns, false));
		// Without fillHorizontal the group keeps its preferred width at the left. It never grows
		// vertically.
		group.setLayoutData(new GridData(fillHorizontal ? SWT.FILL : SWT.LEFT, SWT.TOP, fillHorizontal, false));
		return group;
	}

	/**
	 * A plain label without layout data; the caller sets that where needed.
	 */
	public static Label label(String text, Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		return label;
	}

	/**
	 * An empty label whose text is set later.
	 */
	public static Label valueLabel(Composite parent) {
		// SWT.WRAP lets long values break over lines once the layout gives the label a width.
		return new Label(parent, SWT.WRAP);
	}
}
