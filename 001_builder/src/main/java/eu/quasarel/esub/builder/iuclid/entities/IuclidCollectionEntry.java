/*
 * Pairs a URI string with a typed representation object as one entry. Because access is FIELD,
 * JAXB binds these two fields directly rather than going through the getters.
 */
package eu.quasarel.esub.builder.iuclid.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IuclidCollectionEntry<T> {
    private String uri;
    private T representation;

    public String getUri() {
        return uri;
    }

    public void setUri(final String uri) {
        this.uri = uri;
    }

    public T getRepresentation() {
        return representation;
    }

    public void setRepresentation(final T representation) {
        this.representation = representation;
    }
}
