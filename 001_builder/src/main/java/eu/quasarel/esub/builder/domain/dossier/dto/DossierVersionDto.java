/*
 * Carries one dossier version's id, header title and number, status and audit times as plain
 * values for lists and XML. There are no setters. Values arrive through the constructors, or JAXB
 * fills the fields directly.
 */
package eu.quasarel.esub.builder.domain.dossier.dto;

import eu.quasarel.esub.builder.domain.VersionStatus;
import eu.quasarel.esub.builder.util.OffsetDateTimeAdapter;

import java.time.OffsetDateTime;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Flat summary of one dossier version, built directly by criteria queries (the constructor
 * argument order is the select order).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DossierVersionDto {

    private UUID id;
    private String versionTitle;
    /**
     * Primitive int, so a missing number reads as 0 rather than null.
     */
    private int versionNumber;
    private VersionStatus status;
    /**
     * OffsetDateTime needs the adapter because JAXB has no built-in mapping for java.time types.
     */
    @XmlJavaTypeAdapter(OffsetDateTimeAdapter.class)
    private OffsetDateTime created;
    @XmlJavaTypeAdapter(OffsetDateTimeAdapter.class)
    private OffsetDateTime lastModified;

    public DossierVersionDto() {}

    /**
     * Fills only the id; every other field stays null and versionNumber stays 0.
     */
    public DossierVersionDto(UUID id) {
        this.id = id;
    }

    /**
     * Stores each argument unchanged; a null status or timestamp passes through as null.
     */
    public DossierVersionDto(UUID id, String versionTitle, int versionNumber, VersionStatus status,
            OffsetDateTime created, OffsetDateTime lastModified) {
        this.id = id;
        this.versionTitle = versionTitle;
        this.versionNumber = versionNumber;
        this.status = status;
        this.created = created;
        this.lastModified = lastModified;
    }

    public UUID getId() {
        return id;
    }

    public String getVersionTitle() {
        return versionTitle;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public VersionStatus getStatus() {
        return status;
    }

    public OffsetDateTime getCreated() {
        return created;
    }

    public OffsetDateTime getLastModified() {
        return lastModified;
    }
}
