package eu.quasarel.esub.builder.iuclid.entities;

import java.util.UUID;

/**
 * What IUCLID answers when an attachment was created: its key ("<uuid>/<suffix>") and uuid.
 */
public class Attachment {
    /**
     * The property names key and uuid follow the getters and setters, so renaming them changes
     * which answer fields are read.
     */
    private String key;
    private UUID uuid;

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(final UUID uuid) {
        this.uuid = uuid;
    }
}
