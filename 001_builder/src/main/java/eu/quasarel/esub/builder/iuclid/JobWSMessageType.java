/*
 * Kinds of job change a message can announce.
 */
package eu.quasarel.esub.builder.iuclid;

public enum JobWSMessageType {
    UPDATED, DELETED
}
