/*
 * Persists one publication of a dossier version in the PUBLICATION table, as plain columns for
 * format, type, status, version texts and date. The owning dossier version is a required, lazily
 * loaded link that neither XML nor JSON carries. A publication read from either format therefore
 * has no owner set at first.
 */
package eu.quasarel.esub.builder.domain.dossier;

import static eu.quasarel.esub.builder.BuilderColumnDefinitions.SHORT_VARCHAR;

import com.fasterxml.jackson.annotation.JsonIgnore;

import eu.quasarel.esub.builder.persistence.IdEntity;
import eu.quasarel.esub.builder.util.OffsetDateTimeAdapter;

import java.time.OffsetDateTime;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One publication of a dossier version in one format (CADDY-xml or GHSTS), with its version
 * number (e.g. "01.00") and its status from EMPTY over DRAFT to AUTHORITATIVE.
 */
@Entity
@Table(name = "PUBLICATION")
@XmlRootElement(name = "publication")
@XmlAccessorType(XmlAccessType.FIELD)
public class PUBLICATION implements IdEntity {
    @Id
    @GeneratedValue(generator = "UUID")
    @Column(updatable = false, nullable = false)
    private UUID id;

    /**
     * Stored as the enum constant's name, as are type and status below. Adding constants is
     * harmless, but renaming one leaves rows already written unreadable.
     */
    @Column
    @Enumerated(EnumType.STRING)
    private PublicationFormat format;

    @Column(columnDefinition = SHORT_VARCHAR)
    private String formatVersion;

    @Column
    @Enumerated(EnumType.STRING)
    private PublicationType type;

    /**
     * Kept as text rather than a number, so a value such as "01.00" keeps its leading zero and
     * trailing digits.
     */
    @Column(columnDefinition = SHORT_VARCHAR)
    private String versionNumber;

    @Column
    @Enumerated(EnumType.STRING)
    private PublicationStatus status;

    /**
     * Optional timestamp, written to XML through OffsetDateTimeAdapter.
     */
    @Column
    @XmlJavaTypeAdapter(OffsetDateTimeAdapter.class)
    private OffsetDateTime publicationDate;

    /**
     * Excluded from XML and JSON; DOSSIER_VERSION.afterUnmarshal restores it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "dosVId", nullable = false)
    @XmlTransient
    @JsonIgnore
    private DOSSIER_VERSION dossierVersion;

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public void setId(UUID id) {
        this.id = id;
    }

    public PublicationFormat getFormat() {
        return format;
    }

    public void setFormat(PublicationFormat format) {
        this.format = format;
    }

    public String getFormatVersion() {
        return formatVersion;
    }

    public void setFormatVersion(String formatVersion) {
        this.formatVersion = formatVersion;
    }

    public PublicationType getType() {
        return type;
    }

    public void setType(PublicationType type) {
        this.type = type;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public PublicationStatus getStatus() {
        return status;
    }

    public void setStatus(PublicationStatus status) {
        this.status = status;
    }

    public OffsetDateTime getPublicationDate() {
        return publicationDate;
    }

    public void setPublicationDate(OffsetDateTime publicationDate) {
        this.publicationDate = publicationDate;
    }

    @JsonIgnore
    public DOSSIER_VERSION getDossierVersion() {
        return dossierVersion;
    }

    /**
     * Must be set before saving, since the dosVId join column is not nullable.
     */
    public void setDossierVersion(DOSSIER_VERSION dossierVersion) {
        this.dossierVersion = dossierVersion;
    }

}
