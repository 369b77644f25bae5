/*
 * Exposes the loaded picklists as JSON over REST, reading only from the injected
 * PicklistController, so both endpoints show whatever the last import put in memory.
 */
package eu.quasarel.esub.builder.domain.picklist;

import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.transaction.Transactional;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/picklist")
@Transactional
public class PicklistResource {

    @Inject
    private PicklistController picklistCtrl;

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public List<PicklistHeader> getAllPicklists() {
        // Sorting by name gives a stable order, since getAll returns HashMap values in no defined
        // order.
        return picklistCtrl.getAll().stream()
                .map(pl -> new PicklistHeader(pl.getName(), pl.getValues().size(), pl.getOpen()))
                .sorted(Comparator.comparing(PicklistHeader::getName))
                .collect(Collectors.toList());
    }

    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Picklist getPicklistByName(@PathParam("id") String id) {
        // The path segment is the picklist name; an unknown name becomes a BuilderException with
        // BE_2000_ENTITY_NOT_FOUND_BY_ID instead of a null body.
        Picklist pick = picklistCtrl.get(id);
        if (pick == null) {
            throw new BuilderException(BuilderError.BE_2000_ENTITY_NOT_FOUND_BY_ID, Picklist.class.toString(), id);
        }
        return pick;
    }
}
