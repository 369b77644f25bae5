/*
 * Summarizes a picklist for listing: its name, how many values it has and its open flag. With no
 * setters, the fields are set only at construction or by JAXB through field access.
 */
package eu.quasarel.esub.builder.domain.picklist;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PicklistHeader {

    private String name;
    private int amount;
    private boolean open;

    public PicklistHeader() {}

    public PicklistHeader(String name, int amount, boolean open) {
        this.name = name;
        this.amount = amount;
        this.open = open;
    }

    public String getName() {
        return name;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isOpen() {
        return open;
    }

}
