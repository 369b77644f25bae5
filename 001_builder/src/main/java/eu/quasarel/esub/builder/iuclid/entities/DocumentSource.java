package eu.quasarel.esub.builder.iuclid.entities;

import java.util.UUID;

/**
 * What IUCLID answers when a document was created: its id.
 */
public class DocumentSource {
    /**
     * Only the id is held; the created document is known by it alone.
     */
    private UUID id;

    public UUID getId() {
        return id;
    }

    public void setId(final UUID id) {
        this.id = id;
    }
}
