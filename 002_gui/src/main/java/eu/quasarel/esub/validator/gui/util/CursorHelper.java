package eu.quasarel.esub.validator.gui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the wait cursor on all windows of the application during long running work.
 */
public final class CursorHelper {

	private CursorHelper() {
	}

	/**
	 * Must run on the UI thread, because Display.getCurrent() is null anywhere else.
	 */
	public static void setWait() {
		setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_WAIT));
	}

	public static void setNormal() {
		// Null gives each shell back its default cursor.
		setCursor(null);
	}

	private static void setCursor(Cursor cursor) {
		// Only shells open now are changed. Shells opened later keep the normal cursor.
		for (Shell shell : Display.getCurrent().getShells()) {
			shell.setCursor(cursor);
		}
	}
}
