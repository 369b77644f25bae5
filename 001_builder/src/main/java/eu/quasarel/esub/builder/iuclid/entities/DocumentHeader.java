package eu.quasarel.esub.builder.iuclid.entities;

/**
 * Meta data of a IUCLID document: key ("<uuid>/0"), definition (e.g. LITERATURE) and name.
 */
public class DocumentHeader {
    /**
     * Each field is bound through its getter and setter under the same name. Renaming one changes
     * which answer field fills it.
     */
    private String key;
    private String definition;
    private String name;

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(final String definition) {
        this.definition = definition;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
