/*
 * Turns any exception that escapes a JAX-RS resource into an HTTP response, and is registered as a
 * provider for every Exception type. Builder exceptions keep their own status and error body.
 * Transaction rollbacks and persistence failures are rewrapped as builder errors after the cause
 * chain is searched for a constraint violation, which is classified as unique, referential or
 * unspecified. OPTIONS-method exceptions become an empty 200, other web application exceptions
 * return their own response, and anything else becomes a 500 JSON body.
 */
package eu.quasarel.esub.builder.exceptions;

import java.sql.SQLException;
import java.util.Optional;

import javax.persistence.PersistenceException;
import javax.transaction.RollbackException;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.jboss.logging.Logger;
import org.jboss.resteasy.spi.DefaultOptionsMethodException;

@Provider
public class BuilderExceptionMapper implements ExceptionMapper<Exception> {

    private static Logger logger = Logger.getLogger(BuilderExceptionMapper.class);

    @Override
    public Response toResponse(Exception e) {

        if (e instanceof BuilderException) {

            BuilderException mex = (BuilderException) e;

            // Not-found errors are logged at info level without a stack trace, while every other
            // builder error is logged with its trace.
            if (Response.Status.NOT_FOUND == mex.getError().getResponseStatus()) {
                logger.info("NOT FOUND: " + e.getMessage());
            } else {
                logger.error("BuilderException", mex);
            }
            return buildBuilderExceptionResponse(mex);
        }

        // A rollback whose message contains this code maps to the inactive-transaction error.
        // Otherwise a constraint violation found in the cause chain takes precedence over the
        // generic rollback error.
        if (e instanceof RollbackException) {

            if (e.getMessage().contains("ARJUNA016102")) {
                return buildBuilderExceptionResponse(new BuilderException(BuilderError.BE_2301_TRANSACTION_INACTIVE, e));
            } else {
                return buildBuilderExceptionResponse(handleConstraintViolationException(e)
                                                             .orElseGet(() -> new BuilderException(BuilderError.BE_2300_TRANSACTION_ROLLBACK, e)));
            }
        }

        if (e instanceof PersistenceException) {
            return buildBuilderExceptionResponse(handleConstraintViolationException(e)
                                                         .orElseGet(() -> new BuilderException(BuilderError.BE_2305_PERSISTENCE, e)));
        }

        // Default OPTIONS handling is answered with an empty 200 instead of an error body.
        if (e instanceof DefaultOptionsMethodException) {
            return Response.status(Response.Status.OK).build();
        }

        if (e instanceof WebApplicationException) {
            WebApplicationException wex = (WebApplicationException) e;
            logger.info("Process WebApplicationException. " + wex.getMessage());
            return wex.getResponse();
        }

        // The fallback body gets the 500 status code, the exception class name, -1 in place of a
        // builder error id, and the exception message.
        logger.error("Unexpected Exception", e);
        return Response.serverError()
                .entity(new BuilderErrorResponse(
                        Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        e.getClass().getName(),
                        -1,
                        e.getMessage()
                )).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Returns empty when no ConstraintViolationException is among the causes. Otherwise the JDBC
     * cause is found by simple class name, trying SQLServerException first and then
     * JdbcSQLException. A message containing UNIQUE wins over the referential check. When no JDBC
     * cause is found, the result is the unspecified-constraint error.
     */
    private Optional<BuilderException> handleConstraintViolationException(Exception e) {

        Throwable cve = getCause(e, ConstraintViolationException.class.getSimpleName());
        if (cve != null) {

            SQLException sqlex = (SQLException) getCause(e, "SQLServerException");
            sqlex = sqlex == null ? (SQLException) getCause(e, "JdbcSQLException") : sqlex;

            if (sqlex != null &&
                    sqlex.getMessage().toUpperCase().contains("UNIQUE")) {

                return Optional.of(new BuilderException(BuilderError.BE_2311_UNIQUE_CONSTRAINT, e));
            }

            if (sqlex != null &&
                    (23503 == sqlex.getErrorCode() ||
                            "23503".equals(sqlex.getSQLState()) ||
                            sqlex.getMessage().toUpperCase().contains("REFERENCE CONSTRAINT"))) {

                return Optional.of(new BuilderException(BuilderError.BE_2312_REFERENTIAL_INTEGRITY, e));
            }
            return Optional.of(new BuilderException(BuilderError.BE_2310_UNSPECIFIED_CONSTRAINT, e));
        }
        return Optional.empty();
    }

    private Response buildBuilderExceptionResponse(BuilderException mex) {
        return Response.status(mex.getError().getResponseStatus())
                .entity(mex.getErrorResponse())
                .type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Walks the chain recursively from the direct cause, so the given throwable itself never
     * matches. Matching is by simple name only, so a class with that name from any package
     * matches. Returns null when the chain ends without a match.
     */
    private Throwable getCause(Throwable ex, String exSimpleClassName) {
        Throwable cause = ex.getCause();
        if (cause == null) return null;
        if (cause.getClass().getSimpleName().equals(exSimpleClassName)) return cause;
        return getCause(cause, exSimpleClassName);
    }
}
