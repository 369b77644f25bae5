/*
 * Contract for an error definition: its numeric id, its message and the HTTP status to send.
 */
package eu.quasarel.esub.builder.exceptions;

import javax.ws.rs.core.Response;

public interface IBuilderError {

    int getId();

    String getMessage();

    Response.Status getResponseStatus();
}
