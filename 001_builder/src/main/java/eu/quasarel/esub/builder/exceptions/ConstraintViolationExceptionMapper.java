package eu.quasarel.esub.builder.exceptions;

import javax.validation.ConstraintViolationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.jboss.logging.Logger;

/**
 * Bean validation failures of entities reach the resources unwrapped (not inside a
 * RollbackException) and would otherwise be answered by the container's own validation mapper;
 * they are answered as BE_2310 like the constraint violations of BuilderExceptionMapper.
 */
@Provider
public class ConstraintViolationExceptionMapper implements ExceptionMapper<ConstraintViolationException> {

    private static Logger logger = Logger.getLogger(ConstraintViolationExceptionMapper.class);

    @Override
    public Response toResponse(ConstraintViolationException e) {
        // The validation exception is kept as cause, so the log shows the violated constraints.
        BuilderException mex = new BuilderException(BuilderError.BE_2310_UNSPECIFIED_CONSTRAINT, e);
        logger.error("BuilderException", mex);
        // The status comes from the definition of BE_2310, and the body is always JSON, whatever
        // the request accepts.
        return Response.status(mex.getError().getResponseStatus())
                .entity(mex.getErrorResponse())
                .type(MediaType.APPLICATION_JSON).build();
    }
}
