package eu.quasarel.esub.validator.gui;

/**
 * Element ids of the application model (Application.e4xmi); toString() gives the id.
 */
public enum GUIIdentifiers {

	/**
	 * Must match the perspective's element id in Application.e4xmi exactly.
	 */
	ValidatorPerspectiveID("eu.quasarel.esub.validator.gui.perspective.validator");

	private final String id;

	GUIIdentifiers(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return id;
	}
}
