/*
 * The three states a version can be in, as held by VERSION_STATUS.
 */
package eu.quasarel.esub.builder.domain;

public enum VersionStatus {
	EDITABLE,LOCKED,FROZEN
}
