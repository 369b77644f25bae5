package eu.quasarel.esub.validator.xml.result;

/**
 * Severity of a validation issue, as named in rule files (e.g. the role of a Schematron rule).
 */
public enum SeverityType {

    /**
     * Values are lower case, but fromValue ignores case, so "Error" also gives ERROR.
     */
    ERROR ("error"),
    WARNING ("warning"),
    INFO ("info");

    private final String value;

    SeverityType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * @param v Severity name, case is ignored
     * @return The matching severity
     * @throws IllegalArgumentException if no severity has that name
     */
    public static SeverityType fromValue(String v) {
        for (SeverityType s : values()) {
            // equalsIgnoreCase(null) is false, so a null name reaches the throw.
            if (s.value.equalsIgnoreCase (v)) return s;
        }
        throw new IllegalArgumentException (v);
    }

}
