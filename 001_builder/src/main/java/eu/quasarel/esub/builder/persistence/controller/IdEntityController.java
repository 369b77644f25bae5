package eu.quasarel.esub.builder.persistence.controller;

import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;
import eu.quasarel.esub.builder.persistence.IdEntity;

import java.util.Optional;
import java.util.UUID;

import javax.enterprise.inject.spi.InjectionPoint;

public abstract class IdEntityController<T extends IdEntity, D extends IdEntity> extends EntityController<T, D> {

    /**
     * Default implementation.
     */
    public IdEntityController() {

    }

    /**
     * Resolves the entity class from the injection point.
     */
    public IdEntityController(InjectionPoint ip) {
        super(ip);
    }

    public Optional<T> findById(UUID id) {
        return Optional.ofNullable(em.find(clazz, id));
    }

    /**
     * Clear the ID and then create
     */
    @Override
    public D create(D dto) {
        // The id is always cleared so that persist generates a new one; the caller's DTO is
        // changed in place.
        dto.setId(null);
        return super.create(dto);
    }

    public D getById(UUID id) {
        // Throws when no entity has this id; a null id fails with an exception before the lookup.
        return findById(id).map(this::toDTO).orElseThrow(() -> new BuilderException(BuilderError.BE_2000_ENTITY_NOT_FOUND_BY_ID, clazz.getName(), id.toString()));
    }

    public D updateById(UUID id, D dto) {
        return updateById(id, dto, true);
    }

    /**
     * Update the entity; throw a {@link BuilderException} if the given ID does not match the DTO's ID
     */
    public D updateById(UUID id, D dto, boolean changeLastModified) {
        // The path id must equal the DTO id; a DTO without an id is always rejected, and the
        // message shows it as "null".
        if (!id.equals(dto.getId())) {
            throw new BuilderException(BuilderError.BE_2100_ID_MISMATCH, String.valueOf(dto.getId()), id.toString());
        }
        return toDTO(super.update(dto, changeLastModified));
    }

    /**
     * Delete the entity, only if it exists.
     */
    public void deleteById(UUID id) {
        // A missing id is ignored without an error.
        findById(id).ifPresent(em::remove);
    }

}
