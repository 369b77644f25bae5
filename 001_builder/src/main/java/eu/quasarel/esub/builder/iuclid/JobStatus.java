/*
 * States a job moves through, from NEW to an outcome.
 */
package eu.quasarel.esub.builder.iuclid;

public enum JobStatus {
   NEW, EXECUTE, CREATED, UPDATED, NOCHANGE, ERROR
}
