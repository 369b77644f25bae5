/*
 * Adds a version number and a title as two columns to the table of whichever entity embeds it. It
 * can also be written on its own as an XML header element.
 */
package eu.quasarel.esub.builder.domain.dossier.header;

import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG_VARCHAR;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Embedded header of a dossier version: its number within the project and its title.
 */
@Embeddable
@XmlRootElement(name = "header")
@XmlAccessorType(XmlAccessType.FIELD)
public class DOSSIER_HEADER {

    /**
     * Primitive column, so an unset number is stored as 0, never as null.
     */
    @Column
    private int versionNumber;

    /**
     * Title length is bounded by LONG, both in the column type and in bean validation.
     */
    @Column(columnDefinition = LONG_VARCHAR)
    @Size(max = LONG)
    private String versionTitle;

    public int getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getVersionTitle() {
        return versionTitle;
    }

    public void setVersionTitle(String versionTitle) {
        this.versionTitle = versionTitle;
    }

}
