/*
 * Models a literature reference in the JSON form exchanged with IUCLID, with each capitalised
 * property name fixed by @JsonProperty on its getter. The document-version constructor builds the
 * values eSubmission supplies. update then compares such an instance with one fetched from IUCLID
 * and copies those values over only when they differ. JobCreatedMDB uses this pair to decide
 * whether a stored reference has to be written back, and it adds and removes attachment keys
 * through the list returned by getAttachedDocuments.
 */
package eu.quasarel.esub.builder.iuclid.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.quasarel.esub.builder.domain.document.DOCUMENT_VERSION;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class LiteratureReference  {
    public static final String MARKER = "Created by eSubmission Builder";

    private IuclidPicklistEntry LiteratureType;
    private String Name;
    private String Author;
    private Integer ReferenceYear;
    private String Source;
    private String TestLab;
    private String ReportNo;
    private String CompanyOwner;
    private String CompanyOwnerStudyNo;
    private String ReportDate;
    private String Remarks;
    private List<String> AttachedDocuments = new ArrayList<>();

    public LiteratureReference() {
    }

    public LiteratureReference(final String studyNo, final DOCUMENT_VERSION documentVersion, final boolean demoMode) { 
        this.LiteratureType = new IuclidPicklistEntry();
        // Every reference built from a document version gets this same literature type code.
        this.LiteratureType.setCode("1586");
        this.Name = documentVersion.getTitle();
        this.Author = documentVersion.getAuthor();
        // The year is the first four characters of the issue date parsed as an integer; for
        // example, a date starting 1234 gives 1234. A null date leaves the year null. A date
        // shorter than four characters makes substring throw, and non-digit characters make
        // Integer.valueOf throw.
        this.ReferenceYear = documentVersion.getIssueDate() != null ? Integer.valueOf(documentVersion.getIssueDate().substring(0, 4)) : null;
        this.TestLab = documentVersion.getTestLab();
        this.CompanyOwner = documentVersion.getOwner();
        this.CompanyOwnerStudyNo = studyNo;
        this.ReportDate = documentVersion.getIssueDate();
        // ReportNo is set, to MARKER, only in demo mode; otherwise it stays null.
        if(demoMode) {
            ReportNo = MARKER;
        }
    }

    @JsonProperty("LiteratureType")
    public IuclidPicklistEntry getLiteratureType() {
        return LiteratureType;
    }

    public void setLiteratureType(final IuclidPicklistEntry literatureType) {
        this.LiteratureType = literatureType;
    }

    @JsonProperty("Name")
    public String getName() {
        return Name;
    }

    public void setName(final String name) {
        this.Name = name;
    }

    @JsonProperty("Author")
    public String getAuthor() {
        return Author;
    }

    public void setAuthor(final String author) {
        Author = author;
    }

    @JsonProperty("ReferenceYear")
    public Integer getReferenceYear() {
        return ReferenceYear;
    }

    public void setReferenceYear(final Integer referenceYear) {
        this.ReferenceYear = referenceYear;
    }

    @JsonProperty("Source")
    public String getSource() {
        return Source;
    }

    public void setSource(final String source) {
        this.Source = source;
    }

    @JsonProperty("TestLab")
    public String getTestLab() {
        return TestLab;
    }

    public void setTestLab(final String testLab) {
        TestLab = testLab;
    }

    @JsonProperty("ReportNo")
    public String getReportNo() {
        return ReportNo;
    }

    public void setReportNo(final String reportNo) {
        this.ReportNo = reportNo;
    }

    @JsonProperty("CompanyOwner")
    public String getCompanyOwner() {
        return CompanyOwner;
    }

    public void setCompanyOwner(final String companyOwner) {
        CompanyOwner = companyOwner;
    }

    @JsonProperty("CompanyOwnerStudyNo")
    public String getCompanyOwnerStudyNo() {
        return CompanyOwnerStudyNo;
    }

    public void setCompanyOwnerStudyNo(final String companyOwnerStudyNo) {
        CompanyOwnerStudyNo = companyOwnerStudyNo;
    }

    @JsonProperty("ReportDate")
    public String getReportDate() {
        return ReportDate;
    }

    public void setReportDate(final String reportDate) {
        ReportDate = reportDate;
    }

    @JsonProperty("Remarks")
    public String getRemarks() {
        return Remarks;
    }

    public void setRemarks(final String remarks) {
        Remarks = remarks;
    }

    @JsonProperty("AttachedDocuments")
    public List<String> getAttachedDocuments() {
        // A null list, from an explicit JSON null or setAttachedDocuments(null), is replaced by an
        // empty one, so callers can always add to the returned list and see their change kept in
        // this object.
        if(AttachedDocuments == null) {
            AttachedDocuments = new ArrayList<>();
        }
        return AttachedDocuments;
    }

    public void setAttachedDocuments(final List<String> attachedDocuments) {
        AttachedDocuments = attachedDocuments;
   }

    /**
     * @param litRef - lit ref entry from eSubmission
     * @return True, if this lit ref entry has been updated based on the parameter lit ref entry
     */
    public boolean update(final LiteratureReference litRef) {
        // Only the seven fields the constructor fills from the document version are compared.
        // LiteratureType, Source, ReportNo, Remarks and AttachedDocuments are neither compared nor
        // copied, so values edited in IUCLID for them survive. StringUtils and ObjectUtils treat
        // two nulls as equal.
        if(StringUtils.equals(CompanyOwnerStudyNo, litRef.getCompanyOwnerStudyNo()) &&
                StringUtils.equals(Name, litRef.getName()) &&
                StringUtils.equals(Author, litRef.getAuthor()) &&
                ObjectUtils.equals(ReferenceYear, litRef.getReferenceYear()) &&
                StringUtils.equals(TestLab, litRef.getTestLab()) &&
                StringUtils.equals(CompanyOwner, litRef.getCompanyOwner()) &&
                StringUtils.equals(ReportDate, litRef.getReportDate())) {
            return false;
        }

        // Any single difference copies all seven fields, nulls included. For example, an author
        // removed from the document version also becomes null here.
        CompanyOwnerStudyNo = litRef.getCompanyOwnerStudyNo();
        Name = litRef.getName();
        Author = litRef.getAuthor();
        ReferenceYear = litRef.getReferenceYear();
        TestLab = litRef.getTestLab();
        CompanyOwner = litRef.getCompanyOwner();
        ReportDate = litRef.getReportDate();
        return true;
    }
}
