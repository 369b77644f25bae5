package eu.quasarel.esub.validator.gui.parts;

import eu.quasarel.esub.validator.gui.util.DialogHelper;
import eu.quasarel.esub.validator.gui.util.GuiHelper;
import eu.quasarel.esub.validator.gui.util.ValidatorMap;
import eu.quasarel.esub.validator.utils.update.UpdateTests;

import java.io.IOException;
import java.nio.file.Path;

import jakarta.annotation.PostConstruct;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The submission part of the validator perspective: it lists the installed test configurations a
 * submission can be validated against, and owns the map of running validations.
 */
public class SubmissionPart {

	private final ValidatorMap validatorMap = new ValidatorMap();

	private Table testConfigTable;

	@PostConstruct
	public void createControls(Composite parent, MPart part, EModelService modelService) {
		// the menu handlers look up the running validations in the perspective's context
		modelService.getPerspectiveFor(part).getContext().set(ValidatorMap.class, validatorMap);

		parent.setLayout(new GridLayout(1, false));
		GuiHelper.label("Installed test configurations:", parent);

		testConfigTable = new Table(parent, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		testConfigTable.setHeaderVisible(true);
		testConfigTable.setLinesVisible(true);
		testConfigTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (String title : new String[] { "Test configuration", "Location" }) {
			TableColumn column = new TableColumn(testConfigTable, SWT.NONE);
			column.setText(title);
			column.setWidth(300);
		}

		fillTableWithTestConfigurations(parent);
	}

	/**
	 * Refills the table from the test configurations installed now.
	 */
	public void fillTableWithTestConfigurations(Composite parent) {
		testConfigTable.removeAll();
		try {
			for (Path testConfig : UpdateTests.getInstalledTestConfigurations()) {
				TableItem item = new TableItem(testConfigTable, SWT.NONE);
				item.setText(new String[] { testConfig.getFileName().toString(), testConfig.toString() });
			}
		} catch (IOException e) {
			DialogHelper.showError(parent, "Could not read the installed test configurations", e);
		}
	}
}
