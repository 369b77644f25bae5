package eu.quasarel.esub.builder.domain;

import java.time.OffsetDateTime;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

/**
 * Entity listener of Auditable entities: stamps the creation time on the first persist and the
 * last modification time on every persist and update.
 */
public class AuditListener {

	@PrePersist
	public void beforeCreate(Object entity) {
		// Entities that are not Auditable are left untouched.
		if (!(entity instanceof Auditable)) {
			return;
		}
		Auditable auditable = (Auditable) entity;
		// One timestamp serves both fields, so a new entity's created equals its lastModified.
		OffsetDateTime now = OffsetDateTime.now();
		if (auditable.getAudit() == null) {
			auditable.setAudit(new Audit());
		}
		// A given creation time (e.g. from an import) is kept.
		if (auditable.getAudit().getCreated() == null) {
			auditable.getAudit().setCreated(now);
		}
		// A preset lastModified is kept on insert as well.
		if (auditable.getAudit().getLastModified() == null) {
			auditable.getAudit().setLastModified(now);
		}
	}

	@PreUpdate
	public void beforeUpdate(Object entity) {
		if (!(entity instanceof Auditable)) {
			return;
		}
		Auditable auditable = (Auditable) entity;
		if (auditable.getAudit() == null) {
			// An entity updated without an audit gets the update time as its creation time.
			auditable.setAudit(new Audit(OffsetDateTime.now(), null));
		}
		auditable.getAudit().setLastModified(OffsetDateTime.now());
	}

}
