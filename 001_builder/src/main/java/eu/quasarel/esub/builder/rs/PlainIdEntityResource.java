/*
 * Exposes a generic CRUD REST interface for entities keyed by a UUID by handing each HTTP method
 * to the inherited controller operation. GET lists all entities or fetches one by path id. POST
 * creates from the request body, PUT updates the entity named by the path id, and DELETE removes
 * it. All of these run in a transaction from the class-level annotation.
 */
package eu.quasarel.esub.builder.rs;

import eu.quasarel.esub.builder.persistence.IdEntity;
import eu.quasarel.esub.builder.persistence.controller.PlainIdEntityController;

import java.util.List;
import java.util.UUID;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.inject.Inject;
import javax.transaction.Transactional;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Dependent
@Transactional
public class PlainIdEntityResource<T extends IdEntity> extends PlainIdEntityController<T>
{
    public PlainIdEntityResource()
    {
        super();
    }

    @Inject
    public PlainIdEntityResource(InjectionPoint ip)
    {
        super(ip);
    }

    @GET
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public List<T> requestGetAll()
    {
        return getAll();
    }

    @GET
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public T requestGetById(@PathParam("id") UUID id)
    {
        return getById(id);
    }

    @POST
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    @Transactional
    public T requestCreate(T dto)
    {
        return create(dto);
    }

    @PUT
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    @Transactional
    public T requestUpdateById(@PathParam("id") UUID id, T dto)
    {
        return updateById(id, dto);
    }

    @DELETE
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    @Transactional
    public void requestDeleteById(@PathParam("id") UUID id)
    {
        // Calls the inherited operation directly, and the response carries no body.
        super.deleteById(id);
    }
}
