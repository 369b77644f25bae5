/*
 * Enumerates content states; unlike assignment states, it adds MODIFIED.
 */
package eu.quasarel.esub.builder.domain.document;

public enum DocumentContentStatus {
    UNKNOWN,
    NEW,
    NO_CHANGE,
    MODIFIED,
    REPLACE,
    RETIRED;
}
