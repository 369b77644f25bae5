/*
 * Status values a publication can carry: empty, draft or authoritative.
 */
package eu.quasarel.esub.builder.domain.dossier;

public enum PublicationStatus {
    EMPTY, DRAFT, AUTHORITATIVE
}
