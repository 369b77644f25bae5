/*
 * Holds one named picklist: its values in the order they were added, and an open flag that the
 * import sets when a value's code is "other".
 */
package eu.quasarel.esub.builder.domain.picklist;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Picklist {

    private String name;
    /**
     * Kept by reference; the import appends to this list directly, so it must be mutable.
     */
    private List<PicklistValue> values;
    private boolean open;

    public Picklist() {}

    /**
     * Defaults open to false; the import creates picklists this way and turns open on later.
     */
    public Picklist(String name, List<PicklistValue> values) {
        this(name, values, false);
    }

    public Picklist(String name, List<PicklistValue> values, boolean open) {
        this.name = name;
        this.values = values;
        this.open = open;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<PicklistValue> getValues() {
        return values;
    }

    public void setValues(List<PicklistValue> values) {
        this.values = values;
    }

    public boolean getOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
