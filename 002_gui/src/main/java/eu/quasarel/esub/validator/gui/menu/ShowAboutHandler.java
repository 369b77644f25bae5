/*
 * Builds and opens a modal about dialog when the e4 command runs. An anonymous TitleAreaDialog
 * subclass fills its dialog area with a one-column stack of labels and links, and each link opens
 * its address through URLHelper. After create(), the title, a version message and the logo are
 * set, and then open() shows the dialog. The version comes from the bundle's Bundle-Version header
 * with the qualifier suffix removed.
 */
package eu.quasarel.esub.validator.gui.menu;

import eu.quasarel.esub.validator.gui.BundleIdentifier;
import eu.quasarel.esub.validator.gui.util.URLHelper;

import java.io.IOException;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/**
 * Displays an about window, showing information about this software 
 */
public class ShowAboutHandler {
	
	/**
	 * Called by the e4 framework with an injected composite; only its shell is used, as the
	 * dialog's owner.
	 */
	@Execute
	public void showAbout(Composite parent) throws IOException {
		
		TitleAreaDialog tad = new TitleAreaDialog(parent.getShell()) {
			
			@Override
			protected Control createDialogArea(Composite parent) {
				
				// The composite returned by the superclass holds every control added below, and
				// its layout is replaced with the one built next.
				Composite area = (Composite) super.createDialogArea(parent);
				
				// A default GridLayout has a single column, so each label and link sits on its own
				// row, with 20 pixel margins on both sides.
				GridLayout areaLayout = new GridLayout();
				areaLayout.marginRight = 20;
				areaLayout.marginLeft = 20;
				area.setLayout(areaLayout);
				
				// One GridData per control is expected by SWT, so the later links get copies of
				// this one.
				GridData doubleHeightGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
				// The 30 pixel height hint adds space under the first link and under the last link
				// of each credit group, separating the blocks.
				doubleHeightGD.heightHint = 30;
				
				GridData quadHeightGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
				// The 60 pixel hint is used only by the final icon credit link.
				quadHeightGD.heightHint = 60;
				
				// add text with link to the project website
				Link ecpaLink = new Link(area, SWT.NONE);
				ecpaLink.setText("For further information see: <a>portal.example</a>");
				ecpaLink.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Here parent is the createDialogArea parameter, which shadows the
						// handler's parameter, so links open relative to the dialog's own parent
						// composite.
						URLHelper.open(parent, "http://portal.example");
					}
				});
				ecpaLink.setLayoutData(doubleHeightGD);
				
				// add text with links to the contributing companies
				Label devLabel = new Label(area, SWT.NONE);
				devLabel.setText("eSubmission Validator has been developed with the help of:");
				// Links without their own layout data get the layout's default cell; only the last
				// link of a group gets a copy of the 30 pixel hint.
				addLink(parent, area, "Devfirm Ltd", "http://devfirm.example");
				addLink(parent, area, "Example Advisors", "http://advisors.example").setLayoutData(GridDataFactory.copyData(doubleHeightGD));
				
				Label libsLabel = new Label(area, SWT.NONE);
				libsLabel.setText("eSubmission Validator includes software developed by: ");
				addLink(parent, area, "Eclipse Foundation", "http://www.eclipse.org");
				addLink(parent, area, "Apache Software Foundation Foundation", "http://apache.org");
				addLink(parent, area, "Jane Sample (ph-schematron)", "http://phax.github.io/ph-schematron");
				addLink(parent, area, "veraPDF consortium", "http://verapdf.org");
				addLink(parent, area, "Mozilla (rhino)", "https://www.mozilla.org/rhino").setLayoutData(GridDataFactory.copyData(doubleHeightGD));
				
				final Link faLink = new Link(area, SWT.NONE);
				faLink.setText("Icons taken from <a>Font Awesome</a>");
				faLink.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						URLHelper.open(parent, "https://fontawesome.com");
					}
					
				});
				faLink.setLayoutData(quadHeightGD);
				
				return area;
			}
		};
		// create() must come before the title, message and image setters, because they update
		// title-area widgets that exist only after creation.
		tad.create();
		tad.setTitle("About eSubmission Validator");
		Bundle bundle = BundleIdentifier.getBundle();
		// A header such as 1.2.0.qualifier is shown as 1.2.0, and any other header value is shown
		// unchanged; INFORMATION adds the info icon beside the message.
		tad.setMessage("eSubmission Validator " 
				+ bundle.getHeaders().get(Constants.BUNDLE_VERSION).replace(".qualifier", "")
				+ " " + (char) 0xA9 + " 2018 Sample Trade Group", IMessageProvider.INFORMATION);
		tad.setTitleImage(BundleIdentifier.getIconImage("logo/logo-48.gif"));
		// A JFace dialog blocks on open by default, so this call returns only when the about
		// window is closed.
		tad.open();
	}
	
	/**
	 * Wraps the whole text in an anchor so the entire label can be clicked, and returns the link
	 * so the caller can attach layout data.
	 */
	private static Link addLink(final Composite parent, Composite area, String text, final String url) {
		Link link = new Link(area, SWT.NONE);
		link.setText("<a>" + text + "</a>");
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				URLHelper.open(parent, url);
			}
			
		});
		return link;
	}
}
