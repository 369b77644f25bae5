package eu.quasarel.esub.builder.rs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * The JSON mapper of the REST resources: Jackson annotations only (the entities mark their back
 * references @XmlTransient for XML, which must not hide them from JSON), java.time values as ISO
 * text.
 */
@Provider
public class ObjectMapperResolver implements ContextResolver<ObjectMapper>
{
    /**
     * One shared mapper serves every type. With timestamps off, an Instant is written as text such
     * as 2020-03-05T10:15:30Z instead of a number.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    @Override
    public ObjectMapper getContext(Class<?> type)
    {
        return mapper;
    }
}
