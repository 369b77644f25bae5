package eu.quasarel.esub.builder.iuclid.entities;

/**
 * A IUCLID picklist value, given by its code.
 */
public class IuclidPicklistEntry {
    private String code;

    /**
     * A public no-argument constructor lets a mapper create the entry before setting its code.
     */
    public IuclidPicklistEntry() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(final String code) {
        this.code = code;
    }
}
