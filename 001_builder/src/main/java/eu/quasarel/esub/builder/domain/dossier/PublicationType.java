/*
 * Kinds of publication: a full one or an incremental one.
 */
package eu.quasarel.esub.builder.domain.dossier;

public enum PublicationType {
    FULL, INCREMENTAL
}
