/*
 * Lets an entity expose its embedded Audit value for reading and replacement.
 */
package eu.quasarel.esub.builder.domain;

public interface Auditable {
	Audit getAudit();
	void setAudit(Audit audit);
}
