/*
 * Wraps a set of DOCUMENT_FAMILY entities under a "document-families" XML root, writing each as a
 * "document-family" element. The set starts empty, so getFamilies returns null only after
 * setFamilies(null). Being a HashSet, it keeps no order and drops entries that are equal by equals
 * and hashCode.
 */
package eu.quasarel.esub.builder.domain.document.dto;

import eu.quasarel.esub.builder.domain.document.DOCUMENT_FAMILY;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "document-families")
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentFamiliesDto {
	@XmlElement(name = "document-family")
	private Set<DOCUMENT_FAMILY> families = new HashSet<>();

	public Set<DOCUMENT_FAMILY> getFamilies() {
		return families;
	}

	public void setFamilies(Set<DOCUMENT_FAMILY> families) {
		this.families = families;
	}
}
