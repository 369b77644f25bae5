package eu.quasarel.esub.builder;

/**
 * This class is used for service constants
 */
public class BuilderConstants {
	
	/** CFG_TEST_IMPORTDATA (test.importdata) */
	public static final String CFG_TEST_IMPORTDATA = "test.importdata";
	/** CFG_TEST_RESETDB (test.resetdb) */
	public static final String CFG_TEST_RESETDB = "test.resetdb";
	/** CFG_TEST_DUMMYFILE (test.dummyfile) */
	public static final String CFG_TEST_DUMMYFILE = "test.dummyfile";

	/** CFG_IMPORT_TOC_TEMPLATES (import.toc-templates) */
	public static final String CFG_IMPORT_TOC_TEMPLATES = "import.toc-templates";
	/** CFG_IMPORT_PICKLISTS (import.picklists) */
	public static final String CFG_IMPORT_PICKLISTS = "import.picklists";

	/** CFG_RENDITION_PATH (rendition.path) */
	public static final String CFG_RENDITION_PATH = "rendition.path";

	/** CFG_PUBLICATION_PATH (publication.path) */
	public static final String CFG_PUBLICATION_PATH = "publication.path";
	/** CFG_PUBLICATION_DEBUG_OUTPUT (publication.debug.output) */
	public static final String CFG_PUBLICATION_DEBUG_OUTPUT = "publication.debug.output";

	/** CFG_IUCLID_LITREF_DEMO_MODE (iuclid.litRefDemoMode) */
	public static final String CFG_IUCLID_LITREF_DEMO_MODE = "iuclid.litRefDemoMode";
	
	
	
}
