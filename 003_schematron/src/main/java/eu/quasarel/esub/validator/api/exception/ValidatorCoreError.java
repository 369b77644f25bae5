package eu.quasarel.esub.validator.api.exception;

/**
 * Error codes of the validator core. Each message pattern takes the arguments its callers pass,
 * in order, as String.format placeholders.
 */
public enum ValidatorCoreError {

    /**
     * Ids go up in steps of 10, and format prefixes them as "ESVE-<id>".
     */
    ESVE_5000_SCHEMATRON_MISSING_RULE_FILE (5000, "Schematron rule file %s does not exist"),
    ESVE_5010_SCHEMATRON_INVALID_RULE_FILE (5010, "Schematron rule file %s is not a valid Schematron"),
    ESVE_5020_SCHEMATRON_VALIDATION (5020, "Schematron validation with rule file %s failed: %s"),
    ESVE_5030_SCHEMATRON_EVALUATION (5030, "Schematron result of rule file %s could not be evaluated: %s");

    private final int id;
    private final String messagePattern;

    ValidatorCoreError(int id, String messagePattern) {
        this.id = id;
        this.messagePattern = messagePattern;
    }

    public int getId() {
        return id;
    }

    public String getMessagePattern() {
        return messagePattern;
    }

    public String format(Object... args) {
        // ESVE_5020.format("a.sch", "timeout") gives "ESVE-5020: Schematron validation with rule
        // file a.sch failed: timeout". Too few arguments make String.format throw. Extra arguments
        // are ignored.
        return "ESVE-" + id + ": " + String.format (messagePattern, args);
    }

}
