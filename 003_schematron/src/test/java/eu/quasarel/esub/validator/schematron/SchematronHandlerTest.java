/*
 * Runs SchematronHandler.evaluateRules on one submission, src/test/resources/submission.xml, with
 * rule files from that folder and checks how the results become ValidationIssue objects. It covers
 * the test id, category, rule context, location, severity and recovery info fields. It also checks
 * the ValidatorCoreError codes thrown for a missing rule file and an invalid one. The last test
 * checks that the seven-argument overload writes its debug files into the given folder under the
 * given prefix.
 */
package eu.quasarel.esub.validator.schematron;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.quasarel.esub.validator.api.ValidationIssue;
import eu.quasarel.esub.validator.api.exception.ValidatorCoreError;
import eu.quasarel.esub.validator.api.exception.ValidatorException;
import eu.quasarel.esub.validator.xml.result.SeverityType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchematronHandlerTest {

    /**
     * A relative path that resolves against the working directory, so the tests must run from the
     * module folder that holds src/test/resources.
     */
    private static final Path RESOURCES = Path.of ("src/test/resources");
    private static final Path SUBMISSION = RESOURCES.resolve ("submission.xml");

    /**
     * Matches by prefix of the trimmed text and returns only the first match. It fails with the
     * whole issue list when nothing matches, so a missing rule result shows what was found
     * instead.
     */
    private static ValidationIssue find (List<ValidationIssue> issues, String textStart) {
        return issues.stream().filter (i -> i.getText().trim().startsWith (textStart)).findFirst()
                .orElseThrow (() -> new AssertionError (textStart + " not in " + issues));
    }

    @Test
    void pureRulesReportAssertsAndReportsWithRoleSeverity() {
        List<ValidationIssue> issues = SchematronHandler.evaluateRules ("t1", SUBMISSION, RESOURCES.resolve ("pure.sch"));
        // The three issues are the ones found by the prefixes "The title is empty", "Applicant"
        // and "Path", here and in the next test.
        assertEquals (3, issues.size(), issues.toString());
        ValidationIssue title = find (issues, "The title is empty");
        assertEquals (SeverityType.WARNING, title.getSeverity());
        assertEquals ("//title", title.getRuleContext());
        assertEquals ("TITLE", title.getCategory());
        assertEquals ("t1", title.getTestId());
        // "fatal" is no severity, so the report falls back to ERROR
        assertEquals (SeverityType.ERROR, find (issues, "Applicant").getSeverity());
    }

    @Test
    void customFunctionsWorkInPureRules() {
        List<ValidationIssue> issues = SchematronHandler.evaluateRules ("t2", SUBMISSION, RESOURCES.resolve ("pure.sch"));
        assertEquals ("Applicant 456", find (issues, "Applicant").getText().trim());
        // The expected text is the file URI of docs/report.pdf resolved against the submission's
        // own folder. A submission in /w/res therefore gives the URI of /w/res/docs/report.pdf.
        String expected = SUBMISSION.toAbsolutePath().getParent().resolve ("docs/report.pdf").toUri().toString();
        assertEquals ("Path " + expected, find (issues, "Path").getText().trim());
    }

    @Test
    void xslRulesGoDownTheXslPathWithDiagnostics() {
        List<ValidationIssue> issues = SchematronHandler.evaluateRules ("t3", SUBMISSION, RESOURCES.resolve ("xslt.sch"));
        assertEquals (1, issues.size(), issues.toString());
        ValidationIssue issue = issues.get (0);
        assertEquals ("The document is referenced once", issue.getText().trim());
        assertEquals ("Reference the document a second time", issue.getRecoveryInfo());
        // The location is an XPath with a position on every step, pointing at the first document
        // element of the first submission.
        assertEquals ("/submission[1]/document[1]", issue.getLocation());
    }

    @Test
    void missingAndInvalidRuleFilesAreRefused() {
        // A rule file that does not exist gives code 5000. A file that exists but is not
        // Schematron gives 5010, whose message fills its placeholder with the rule file, hence the
        // file name check.
        ValidatorException missing = assertThrows (ValidatorException.class,
                () -> SchematronHandler.evaluateRules ("t4", SUBMISSION, RESOURCES.resolve ("none.sch")));
        assertEquals (ValidatorCoreError.ESVE_5000_SCHEMATRON_MISSING_RULE_FILE, missing.getError());
        ValidatorException invalid = assertThrows (ValidatorException.class,
                () -> SchematronHandler.evaluateRules ("t4", SUBMISSION, RESOURCES.resolve ("invalid.sch")));
        assertEquals (ValidatorCoreError.ESVE_5010_SCHEMATRON_INVALID_RULE_FILE, invalid.getError());
        assertTrue (invalid.getMessage().contains ("invalid.sch"));
    }

    @Test
    void debugOutputIsWrittenUnderPrefixedNames(@TempDir Path out) {
        // Each debug file is named prefix + "." + rule file name + its own suffix; for "run1" and
        // xslt.sch the SVRL result becomes run1.xslt.sch.svrl.xml.
        SchematronHandler.evaluateRules ("t5", SUBMISSION, RESOURCES.resolve ("xslt.sch"), true, true, out, "run1");
        assertTrue (Files.exists (out.resolve ("run1.xslt.sch.svrl.xml")));
        assertTrue (Files.exists (out.resolve ("run1.xslt.sch.xslt")));
        assertTrue (Files.exists (out.resolve ("run1.xslt.sch.min-xslt.sch")));
    }

}
