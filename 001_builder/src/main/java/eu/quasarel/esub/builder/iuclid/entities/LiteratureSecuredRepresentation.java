/*
 * Holds one entry returned by the IUCLID literature search, bound field by field by JAXB because
 * access is FIELD. It carries the key, timestamps, access information and descriptive values, with
 * classtype and definition preset to fixed strings that incoming data may overwrite. JobCreatedMDB
 * reads only the id derived from the key and uses it to fetch the full LiteratureReference.
 */
package eu.quasarel.esub.builder.iuclid.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LiteratureSecuredRepresentation {
	private String classtype = "LiteratureSecuredRepresentation";
	private String accessRight;
	private String key;
	private String name;
	private String createdOn;
	private String modifiedOn;

	private String author;
	/**
	 * This is a primitive int, unlike the Integer in LiteratureReference, so a year that was never
	 * set reads as 0 rather than null.
	 */
	private int referenceYear;
	private String source;
	private String testLab;
	private String reportNo;
	private String companyOwner;
	private String companyOwnerStudyNo;
	private String reportDate;
	private IuclidPicklistEntry literatureType;
	/**
	 * This is a primitive boolean, so it is false until a value is set.
	 */
	private boolean accessAllowed;
	private String definition = "LITERATURE";

	public String getClasstype() {
		return classtype;
	}

	public void setClasstype(final String classtype) {
		this.classtype = classtype;
	}

	public String getAccessRight() {
		return accessRight;
	}

	public void setAccessRight(final String accessRight) {
		this.accessRight = accessRight;
	}

	public String getKey() {
		return key;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(final String createdOn) {
		this.createdOn = createdOn;
	}

	public String getModifiedOn() {
		return modifiedOn;
	}

	public void setModifiedOn(final String modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(final String author) {
		this.author = author;
	}

	public int getReferenceYear() {
		return referenceYear;
	}

	public void setReferenceYear(final int referenceYear) {
		this.referenceYear = referenceYear;
	}

	public String getSource() {
		return source;
	}

	public void setSource(final String source) {
		this.source = source;
	}

	public String getTestLab() {
		return testLab;
	}

	public void setTestLab(final String testLab) {
		this.testLab = testLab;
	}

	public String getReportNo() {
		return reportNo;
	}

	public void setReportNo(final String reportNo) {
		this.reportNo = reportNo;
	}

	public String getCompanyOwner() {
		return companyOwner;
	}

	public void setCompanyOwner(final String companyOwner) {
		this.companyOwner = companyOwner;
	}

	public String getCompanyOwnerStudyNo() {
		return companyOwnerStudyNo;
	}

	public void setCompanyOwnerStudyNo(final String companyOwnerStudyNo) {
		this.companyOwnerStudyNo = companyOwnerStudyNo;
	}

	public String getReportDate() {
		return reportDate;
	}

	public void setReportDate(final String reportDate) {
		this.reportDate = reportDate;
	}

	public IuclidPicklistEntry getLiteratureType() {
		return literatureType;
	}

	public void setLiteratureType(final IuclidPicklistEntry literatureType) {
		this.literatureType = literatureType;
	}

	public boolean isAccessAllowed() {
		return accessAllowed;
	}

	public void setAccessAllowed(final boolean accessAllowed) {
		this.accessAllowed = accessAllowed;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(final String definition) {
		this.definition = definition;
	}

	@XmlTransient
	@JsonIgnore
	public UUID getId() {
		// The key is expected as a UUID followed by a slash and more text, and the part before the
		// first slash becomes the id. A null key gives null. A key without a slash makes indexOf
		// return -1 and substring throw, and a prefix that is not a UUID makes fromString throw.
		return key != null ? UUID.fromString(key.substring(0, key.indexOf("/"))) : null;
	}
}
