package eu.quasarel.esub.validator.api;

import eu.quasarel.esub.validator.xml.result.SeverityType;

/**
 * One finding of a validation run: which test found it, in which rule context and location,
 * its text and severity, and a hint on how to recover from it, if the rule gives one.
 */
public class ValidationIssue {

    private final String testId;
    private final String category;
    private final String ruleContext;
    private final String location;
    private final String text;
    private final SeverityType severity;
    /**
     * May be null when the rule gives no hint. toString then leaves out the parenthesis.
     */
    private final String recoveryInfo;

    /**
     * Stores the arguments as given, without null checks.
     */
    public ValidationIssue(String testId, String category, String ruleContext, String location, String text,
            SeverityType severity, String recoveryInfo) {
        this.testId = testId;
        this.category = category;
        this.ruleContext = ruleContext;
        this.location = location;
        this.text = text;
        this.severity = severity;
        this.recoveryInfo = recoveryInfo;
    }

    public String getTestId() {
        return testId;
    }

    public String getCategory() {
        return category;
    }

    public String getRuleContext() {
        return ruleContext;
    }

    public String getLocation() {
        return location;
    }

    public String getText() {
        return text;
    }

    public SeverityType getSeverity() {
        return severity;
    }

    public String getRecoveryInfo() {
        return recoveryInfo;
    }

    @Override
    public String toString() {
        // Example: "WARNING [t1] /a[1]: Empty (Fill it)". The enum prints its constant name.
        // Category and rule context are not shown.
        return severity + " [" + testId + "] " + location + ": " + text
                + (recoveryInfo!=null?" (" + recoveryInfo + ")":"");
    }

}
