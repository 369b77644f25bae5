/*
 * Lists the application's errors: each constant has a numeric id grouped by area in thousands, a
 * message template and the JAX-RS status to report. BuilderException fills the template from its
 * string arguments, and its error response carries the status code, the id and the formatted
 * message.
 */
package eu.quasarel.esub.builder.exceptions;

import javax.ws.rs.core.Response;

/**
 * When a message contains {0}, BuilderException treats it as a MessageFormat pattern, where a
 * single quote starts a quoted section and hides any placeholder after it. Messages without {0}
 * are used as they are, with the arguments appended.
 */
public enum BuilderError implements IBuilderError {

	/*
	 * 1000 ... General errors
	 */
	BE_1000_GENERAL_ERROR(1000, "General error: <{0}>", Response.Status.INTERNAL_SERVER_ERROR),

	/*
	 * 1100 ... Load configuration
	 */
	BE_1100_TOC_TEMPLATES(1100, "Could not load toc templates: {0}", Response.Status.INTERNAL_SERVER_ERROR),
	/**
	 * Takes two arguments: the template id or path, then a reason. For example, "x.xml" and "File
	 * already exists" give "Could not save toc template <x.xml>: File already exists".
	 */
	BE_1105_TOC_TEMPLATES_SAVE(1105, "Could not save toc template <{0}>: {1}", Response.Status.INTERNAL_SERVER_ERROR),
	/**
	 * deleteTemplate passes the template id and the message of the exception raised while
	 * deleting.
	 */
	BE_1110_TOC_TEMPLATES_DELETE(1110, "Could not delete toc template <{0}>: {1}", Response.Status.INTERNAL_SERVER_ERROR),
	BE_1200_PICKLISTS(1200, "Could not load picklists: {0}", Response.Status.INTERNAL_SERVER_ERROR),
	BE_1300_PROPERTY(1300, "System property <{0}> is not set", Response.Status.INTERNAL_SERVER_ERROR),

	/*
	 * 2000 ... Entity errors
	 */
	BE_2000_ENTITY_NOT_FOUND_BY_ID(2000, "Could not find entity of type <{0}> with id <{1}>", Response.Status.NOT_FOUND),
	/**
	 * The first argument is the entity's id, the second the id taken from the route.
	 */
	BE_2100_ID_MISMATCH(2100, "The entities Id <{0}> did not match the routes Id <{1}>", Response.Status.BAD_REQUEST),
	BE_2200_CHILD_ENTITY_NOT_FOUND(2200, "The parent entity with Id <{0}> does not contain a child entity with Id <{1}>", Response.Status.BAD_REQUEST),

	/*
	 * 2300 ... Persistence and EntityManager errors
	 */
	// transaction errors
	BE_2300_TRANSACTION_ROLLBACK(2300, "The request could not commit its transaction successfully and needed to be rolled back", Response.Status.INTERNAL_SERVER_ERROR),
	/**
	 * Has no placeholder, so any arguments a caller passes are appended after " - " instead of
	 * being substituted.
	 */
	BE_2301_TRANSACTION_INACTIVE(2301, "The request did not finish in a timely manner. The transaction could not be commited and needed to be rolled back", Response.Status.INTERNAL_SERVER_ERROR),
	// persistence exceptions
	BE_2305_PERSISTENCE(2305, "The request caused a persistence error", Response.Status.BAD_REQUEST),
	/**
	 * Like 2305, these messages have no placeholder; the ids tell the constraint kinds apart.
	 */
	BE_2310_UNSPECIFIED_CONSTRAINT(2310, "The request violates a constraint of the data model", Response.Status.BAD_REQUEST),
	BE_2311_UNIQUE_CONSTRAINT(2311, "The request violates a unique constraint of the data model", Response.Status.BAD_REQUEST),
	BE_2312_REFERENTIAL_INTEGRITY(2312, "The request violates the referential integrity of the data model", Response.Status.BAD_REQUEST),

	/*
	 * 3xxx ... RESTful API errors
	 */
	BE_3000_METHOD_UNSUPPORTED(3000, "The resource <{0}> does not support the method <{1}>", Response.Status.BAD_REQUEST),

	/*
	 * 4xxx ... General file operation errors
	 */
	BE_4000_FILE_IMPORT(4000, "Could not import file: {0}", Response.Status.INTERNAL_SERVER_ERROR),

	/*
	 * 5xxx ... General Caddy importing operation error
	 */
	BE_5000_IMPORTER_CADDY(5000, "Could not import caddy dossier: {0}", Response.Status.INTERNAL_SERVER_ERROR),
	// dossier id
	BE_5010_IMPORT_UNIQUE_DOSSIER(5010, "Dossier project with company Id <{0}> does already exist", Response.Status.BAD_REQUEST),

	/*
	 * 6xxx ... Actions
	 */
	// dossier rendering actions
	BE_6000_PUBLISH(6000, "Could not publish dossier: {0}", Response.Status.INTERNAL_SERVER_ERROR),
	/**
	 * The first argument is the publication, the second the reason.
	 */
	BE_6100_PUBLICATION_DOWNLOAD(6100, "Could not download publication <{0}>: {1}", Response.Status.INTERNAL_SERVER_ERROR),
	// document family actions
	BE_6200_FAMILY_EDIT_STATUS(6200, "Cannot change document family <{0}>, as a locked version already exists", Response.Status.BAD_REQUEST),
	BE_6210_FAMILY_DELETE(6210, "Cannot delete document family <{0}>, as at least one document version is part of a locked dossier version", Response.Status.BAD_REQUEST),
	BE_6220_FAMILY_DELETE_USED(6220, "Cannot delete document family <{0}>, as at least one document version is already used in a dossier version", Response.Status.BAD_REQUEST),
	// project actions
	BE_6400_PROJECT_EDIT_STATUS(6400, "Cannot change dossier project <{0}>, as a locked dossier version already exists", Response.Status.BAD_REQUEST),
	BE_6410_PROJECT_DELETE(6410, "Cannot delete dossier project <{0}>, as a locked version already exists", Response.Status.BAD_REQUEST),
	// dossier version actions
	BE_6500_DOSSIER_VERSION_CHANGE(6500, "Cannot change dossier version <{0}> status: {1}", Response.Status.INTERNAL_SERVER_ERROR),
	/**
	 * Takes three arguments: the version, then the current status and the requested one.
	 */
	BE_6510_DOSSIER_VERSION_STATUS(6510, "Cannot change dossier version <{0}> status from {1} to {2}", Response.Status.INTERNAL_SERVER_ERROR),
	BE_6520_DOSSIER_VERSION_METAMODEL_SERIALIZE(6520, "Cannot serialize dossier version <{0}> metamodel to XML: {1}", Response.Status.INTERNAL_SERVER_ERROR),
	BE_6521_DOSSIER_VERSION_METAMODEL_DESERIALIZE(6521, "Cannot deserialize dossier version <{0}> metamodel to XML: {1}", Response.Status.INTERNAL_SERVER_ERROR),
	BE_6530_DOSSIER_VERSION_CREATE_STATUS(6530, "Cannot create dossier version, as another editable or locked version already exists in the project: {0}", Response.Status.BAD_REQUEST),
	BE_6540_DOSSIER_VERSION_EDIT_STATUS(6540, "Cannot edit dossier version <{0}>, as it is not in an editable status", Response.Status.BAD_REQUEST),
	BE_6550_DOSSIER_VERSION_DELETE(6550, "Cannot delete dossier version <{0}>, as it is not in an editable status", Response.Status.BAD_REQUEST),
	// document version actions
	BE_6700_DOCUMENT_VERSION_EDIT_STATUS(6700, "Cannot edit document version <{0}>, as it is not in an editable status", Response.Status.BAD_REQUEST),
	BE_6710_DOCUMENT_VERSION_DELETE(6710, "Cannot delete document version <{0}>, as it is not in an editable status", Response.Status.BAD_REQUEST),
	BE_6720_DOCUMENT_VERSION_DELETE_USED(6720, "Cannot delete document version <{0}>, as it is already used in a dossier", Response.Status.BAD_REQUEST),
	// product, component and legal entity actions
	BE_6800_PRODUCT_DELETE_USED(6800, "Cannot delete product <{0}>, as it is used in a dossier", Response.Status.BAD_REQUEST),
	BE_6850_COMPONENT_DELETE_USED(6850, "Cannot delete component <{0}>, as it is used in a product", Response.Status.BAD_REQUEST),
	BE_6900_LEGAL_ENTITY_DELETE_USED(6900, "Cannot delete legal entity <{0}>, as it is used in a dossier", Response.Status.BAD_REQUEST),

	/*
	 * 7xxx ... ToC editting actions
	 */
	// node actions
	BE_7000_TOC_NODE_DOC_ADD_UNIQE(7000, "Cannot add document <{0}> to ToC node. It already is part of the ToC node.", Response.Status.BAD_REQUEST),
	
	/*
	 * 8xxx ... Iuclid
	 */
    BE_8000_IUCLID_JOB_ADD(8000, "Cannot add Iuclid job <{0}>: <{1}>", Response.Status.INTERNAL_SERVER_ERROR),
    BE_8010_IUCLID_JOB_MESSAGE(8010, "Cannot send Iuclid job message <{0}>: <{1}>", Response.Status.INTERNAL_SERVER_ERROR),
    BE_8100_IUCLID_JOB_EXECUTION(8100, "Job execution failed for <{0}>: <{1}>", Response.Status.INTERNAL_SERVER_ERROR),
	/**
	 * The semicolon ends the constant list; Java accepts the comma after the last constant, so new
	 * constants can be added above this line without editing the previous one.
	 */
	;

	/**
	 * All three fields are final and set once per constant by the constructor.
	 */
	private final int id;
	private final String message;
	private final Response.Status status;

	BuilderError(int id, String message, Response.Status status) {
		this.id = id;
		this.message = message;
		this.status = status;
	}

	/**
	 * BuilderException copies this id into its error response.
	 */
	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getMessage() {
		// Returns the raw pattern, which BuilderException formats: BE_2000 with "class ...TOC" and
		// "abc", as deleteTemplate passes them, gives "Could not find entity of type <class
		// ...TOC> with id <abc>".
		return message;
	}

	/**
	 * Its getStatusCode() becomes the response code in BuilderException, for example 404 for
	 * NOT_FOUND and 400 for BAD_REQUEST.
	 */
	@Override
	public Response.Status getResponseStatus() {
		return status;
	}

}
