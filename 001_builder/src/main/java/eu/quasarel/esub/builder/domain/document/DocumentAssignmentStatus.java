/*
 * Enumerates assignment states, from UNKNOWN and NEW through RETIRED.
 */
package eu.quasarel.esub.builder.domain.document;

public enum  DocumentAssignmentStatus  {
    UNKNOWN,
    NEW,
    NO_CHANGE,
    REPLACE,
    RETIRED;
}
