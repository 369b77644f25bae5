/*
 * Accessor contract for records identified by a UUID, read and cleared by generic controllers.
 */
package eu.quasarel.esub.builder.persistence;

import java.util.UUID;

public interface IdEntity {

    UUID getId();

    void setId(UUID id);

}
