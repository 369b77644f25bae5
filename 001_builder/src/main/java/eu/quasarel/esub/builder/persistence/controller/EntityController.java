package eu.quasarel.esub.builder.persistence.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.quasarel.esub.builder.domain.Audit;
import eu.quasarel.esub.builder.domain.Auditable;
import eu.quasarel.esub.builder.domain.picklist.PicklistEntityValue;
import eu.quasarel.esub.builder.persistence.IdEntity;
import eu.quasarel.esub.builder.rs.BuilderApplication;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.enterprise.inject.spi.InjectionPoint;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Root;

import org.hibernate.FlushMode;
import org.hibernate.Session;

public abstract class EntityController<T, D> {

    @PersistenceContext(unitName = BuilderApplication.PERSISTENCE_UNIT)
    protected EntityManager em;

    protected Class<T> clazz;

    /**
     * Default implementation.
     * <br/>
     * Resolves the entity class from the first type argument of the nearest parameterized superclass.
     */
    @SuppressWarnings("unchecked")
    public EntityController() {
        // Walks up the hierarchy until a superclass is parameterized, for example a subclass of a
        // concrete controller. This fails if no superclass has type arguments.
        Class clazz = this.getClass();
        while(!(ParameterizedType.class.isAssignableFrom(clazz.getGenericSuperclass().getClass()))){
            clazz = clazz.getSuperclass();
        }
        Type argType = ((ParameterizedType) clazz.getGenericSuperclass()).getActualTypeArguments()[0];
        this.clazz = (Class<T>) argType;
    }

    /**
     * Resolves the entity class from the first type argument of the injection point.
     */
    @SuppressWarnings("unchecked")
    public EntityController(InjectionPoint ip) {
        // Used for generic beans: the first type argument of the injection point gives the entity
        // class.
        this.clazz = (Class<T>) ((ParameterizedType) ip.getType()).getActualTypeArguments()[0];
    }

    public Optional<T> findByQuery(CriteriaQuery<T> query) {
        try {
            // Both no result and more than one result map to an empty Optional, so callers cannot
            // tell the two apart.
            return Optional.of(em.createQuery(query).getSingleResult());
        } catch (NoResultException | NonUniqueResultException noResultException) {
            return Optional.empty();
        }
    }

    /**
     * Retrieves all entities; if the class implements the {@link IdEntity} interface it performs an ordering by id
     * (case insensitive ascending).
     */
    public List<T> findAll() {
        return findAll(IdEntity.class.isAssignableFrom(clazz) ? "id" : null);
    }

    /**
     * Retrieves all entities, using the optional attribute name for ordering (case insensitive ascending).
     */
    public List<T> findAll(final String orderAttribute) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<T> cq = cb.createQuery(clazz);
        Root<T> root = cq.from(clazz);
        cq.select(root);
        if (orderAttribute != null) {
            // Orders by lower(attribute), so the attribute must be a string type the database can
            // lowercase.
            cq.orderBy(cb.asc(cb.lower(root.get(orderAttribute))));
        }
        return findAllByQuery(cq);
    }

    public List<T> findAllByQuery(CriteriaQuery<T> cq) {
        return em.createQuery(cq).getResultList();
    }

    public List<D> getAll() {
        return getAll(null);
    }

    /**
     * Retrieves a list of DTO instances (mapping each time with {@link #toDTO(Object)}), using the optional
     * attribute name for ordering (case insensitive ascending).
     */
    public List<D> getAll(String orderAttribute) {
        return findAll(orderAttribute).stream().map(this::toDTO).collect(Collectors.toList());
    }

    public abstract T toEntity(D dto);

    public abstract D toDTO(T entity);

    public D create(D dto) {
        T entity = toEntity(dto);
        em.persist(entity);
        return toDTO(entity);
    }

    public T update(D dto) {
        return update(dto, true);
    }

    public T update(D dto, boolean changeLastModified) {
        // The DTO is mapped to a new entity instance and merged, so the returned managed instance
        // can differ from the one that was mapped.
        T entity = toEntity(dto);
        // The last-modified time is set only on Auditable entities and only when requested; this
        // assumes getAudit() is not null.
        if (changeLastModified && entity instanceof Auditable) {
            Audit audit = ((Auditable) entity).getAudit();
            audit.setLastModified(OffsetDateTime.now());
        }
        return em.merge(entity);
    }

    public void delete(T entity) {
        em.remove(entity);
    }

    public void refresh(T entity) {
        em.refresh(entity);
    }

    public void flush() {
        em.flush();
    }

    /**
     * While the flush mode is MANUAL, queries do not flush pending changes automatically; call
     * flush() or setDefaultFlush() yourself.
     */
    public void setManualFlush() {
        em.unwrap(Session.class).setHibernateFlushMode(FlushMode.MANUAL);
    }

    public void setDefaultFlush() {
        em.unwrap(Session.class).setHibernateFlushMode(FlushMode.AUTO);
    }

    public void clear() {
        em.clear();
    }

    public void detach(Object entity) {
        em.detach(entity);
    }

    /**
     * Imports the objects provided as JSON text into the DB, creating each of them.
     */
    public void importJSON(String json) throws JsonParseException, JsonMappingException, IOException {
        ObjectMapper objMapper = new ObjectMapper();
        // The element type is D as bound by the concrete controller, so Jackson builds instances of D.
        JavaType dtoType = objMapper.constructType(getClass()).findTypeParameters(EntityController.class)[1];
        List<D> entities = objMapper.readValue(json, objMapper.getTypeFactory().constructCollectionType(List.class, dtoType));
        for (D entity : entities) {
            create(entity);
        }
    }

    protected void setPicklistCriteria(Root<? extends IdEntity> root, CriteriaUpdate<? extends IdEntity> cq,
            String picklistAttr, PicklistEntityValue picklist) {
        // Writes the picklist's code and decode into the embedded attribute of a bulk update.
        cq.set(root.get(picklistAttr).get("code"), picklist.getCode());
        cq.set(root.get(picklistAttr).get("decode"), picklist.getDecode());
    }

}
