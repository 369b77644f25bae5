/*
 * Unchecked exception carrying an IBuilderError, whose constructors derive the message from that
 * error's template. getErrorResponse builds a BuilderErrorResponse once from status code, class
 * name, error id and message, then returns the cached instance.
 */
package eu.quasarel.esub.builder.exceptions;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

public class BuilderException extends RuntimeException {

	private static final long serialVersionUID = -3615353219057247083L;

	private final IBuilderError error;
	private BuilderErrorResponse response = null;

	public BuilderException(IBuilderError error) {
		super(error.getMessage());
		this.error = error;
	}

	public BuilderException(IBuilderError error, Throwable throwable) {
		super(error.getMessage(), throwable);
		this.error = error;
	}

	public BuilderException(IBuilderError error, Throwable throwable, String... args) {
		// A template without {0} gets the arguments appended: BE_2305 with "a" and "b" gives "The
		// request caused a persistence error - a, b".
		super(error.getMessage().contains("{0}") ? MessageFormat.format(error.getMessage(), (Object[]) args) : error.getMessage() + " - " + StringUtils.join(args, ", "), throwable);
		this.error = error;
	}

	public BuilderException(IBuilderError error, String... args) {
		this(error, null, args);
	}

	public IBuilderError getError() {
		return error;
	}

	public BuilderErrorResponse getErrorResponse() {
		if (response == null)
			response = new BuilderErrorResponse(getError().getResponseStatus().getStatusCode(), getClass().getName(), getError().getId(), getMessage());
		return response;
	}
}
