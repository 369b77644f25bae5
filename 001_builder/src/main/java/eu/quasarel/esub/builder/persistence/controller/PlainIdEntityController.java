package eu.quasarel.esub.builder.persistence.controller;

import eu.quasarel.esub.builder.persistence.IdEntity;

import javax.enterprise.inject.spi.InjectionPoint;

/**
 * Simple controller where the entity is at the same time its DTO
 */
public abstract class PlainIdEntityController<T extends IdEntity> extends IdEntityController<T, T> {

    /**
     * Default implementation.
     */
    public PlainIdEntityController() {

    }

    /**
     * Resolves the entity class from the injection point.
     */
    public PlainIdEntityController(InjectionPoint ip) {
        super(ip);
    }

    /**
     * Entity and DTO are the same object, so changes to a returned DTO act on the managed entity
     * directly.
     */
    @Override
    public T toEntity(T dto) {
        return dto;
    }

    @Override
    public T toDTO(T entity) {
        return entity;
    }

}
