/*
 * Runs Schematron validation of one XML file against one rule file and turns the result into a
 * flat list of ValidationIssue objects. evaluateRules checks that the rule file exists, sets the
 * library's debug flags, and then picks the XSLT-based or the pure engine by a text scan of the
 * rule file. With the pure engine, rule-file problems are also collected, through an error handler
 * that appends to the same list. The SVRL output is then walked in order: each fired rule sets the
 * context and severity for the asserts and reports that follow it. On request, the debug XSLT
 * files are renamed with a prefix and the SVRL is written out as an XML file.
 */
package eu.quasarel.esub.validator.schematron;

import com.helger.commons.io.resource.IReadableResource;
import com.helger.schematron.SchematronDebug;
import com.helger.schematron.pure.errorhandler.IPSErrorHandler;
import com.helger.schematron.pure.model.IPSElement;

import eu.quasarel.esub.validator.api.ValidationIssue;
import eu.quasarel.esub.validator.api.exception.ValidatorCoreError;
import eu.quasarel.esub.validator.api.exception.ValidatorException;
import eu.quasarel.esub.validator.xml.result.SeverityType;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.oclc.purl.dsdl.svrl.DiagnosticReference;
import org.oclc.purl.dsdl.svrl.FailedAssert;
import org.oclc.purl.dsdl.svrl.FiredRule;
import org.oclc.purl.dsdl.svrl.ObjectFactory;
import org.oclc.purl.dsdl.svrl.SchematronOutputType;
import org.oclc.purl.dsdl.svrl.SuccessfulReport;

/**
 * Schematron handler class using the ph-schematron classes to apply schematron validation.
 * We support both Pure and "requiring XSLT" Schematron rule files. 
 */
public class SchematronHandler {
    
    protected static final Logger log = LogManager.getLogger(SchematronHandler.class);
    
    /**
     * The value keeps its surrounding double quotes, so only a namespace attribute written in
     * double quotes matches. usesXsl does a plain substring search, not an XML parse.
     */
    private static final String XSLT_NAMESPACE = "\"http://www.w3.org/1999/XSL/Transform\"";
    private static final SeverityType DEFAULT_ERROR_SEVERITY = SeverityType.ERROR;

    /**
     * Convenience form that saves no debug output: the XSLT and SVRL flags are false and there is
     * no output path or prefix.
     */
    public static List<ValidationIssue> evaluateRules(String testId, Path targetXmlFilePath, Path schematronRuleFilePath) {
        return evaluateRules(testId, targetXmlFilePath, schematronRuleFilePath, false, false, null, null);
    }
    
    /**
     * Rule-file problems from the pure engine are added first, then one issue per SVRL failed
     * assert or successful report. A missing rule file throws 5000. A null engine result, or any
     * failure while walking the output, throws 5030. Failures inside the engine arrive as 5010 or
     * 5020 from the handler classes.
     */
    public static List<ValidationIssue> evaluateRules(String testId, Path targetXmlFilePath, Path schematronRuleFilePath, 
            boolean outputXSLT, boolean outputSVRL, Path outputPath, String outputPrefix) {
        // With NOFOLLOW_LINKS, a symbolic link is checked as the link itself, not as its target.
        if (!Files.exists(schematronRuleFilePath, LinkOption.NOFOLLOW_LINKS)) {
            log.error ("No .sch Rule file exists here: {}", schematronRuleFilePath);
            throw new ValidatorException (ValidatorCoreError.ESVE_5000_SCHEMATRON_MISSING_RULE_FILE,
                    schematronRuleFilePath);
        }
        log.debug ("Starting Schmatron validation");
        log.debug ("Schematron Rule File {}", schematronRuleFilePath);
        log.debug ("XML Source File {}", targetXmlFilePath);

        SchematronOutputType schematronOutput = null;
        // The list is created before the engine runs because the pure engine's error handler
        // appends to it during evaluation. SVRL results are appended to it afterwards.
        List<ValidationIssue> issues = new ArrayList<>();

        // If XSLT debug output is configured, turn on Schematron XSLT debug mode, else turn it off
        if (outputXSLT && outputPath!=null) {
            // These are static library settings, so they stay in effect for later calls until a
            // call without XSLT output resets them. The final XSLT and the minified SCH both go to
            // outputPath.
            SchematronDebug.setDebugMode (true);
            SchematronDebug.setSaveIntermediateXSLTFiles (true);
            SchematronDebug.setIntermediateFinalXSLTFolder (outputPath.toFile());
            SchematronDebug.setIntermediateMinifiedSCHFolder (outputPath.toFile());
        } else {
            // Only the two flags are reset here; the folders set by an earlier debug call are left
            // in place.
            SchematronDebug.setDebugMode (false);
            SchematronDebug.setSaveIntermediateXSLTFiles (false);
        }
        
        // Branch off based on whether SCH rule file uses XSLT functionality
        if (usesXsl(schematronRuleFilePath)) {
            // The XSLT path receives no error handler, so rule-file warnings from this engine are
            // never added to the issues.
            schematronOutput = SchematronXSLHandler.evaluateRules(targetXmlFilePath, schematronRuleFilePath);
        } else {
            schematronOutput = SchematronPureHandler.evaluateRules(targetXmlFilePath, schematronRuleFilePath, getPureErrorHandler(testId, issues));
        }
        
        if (schematronOutput==null) throw new ValidatorException (ValidatorCoreError.ESVE_5030_SCHEMATRON_EVALUATION, 
                    schematronRuleFilePath, "Schematron output is null");
        
        try {
            log.debug ("Schematron test result SVRL: {}", schematronOutput.toString());
            
            // Report SVRL messages in simplified form for easier testing
            SeverityType ruleSeverity = DEFAULT_ERROR_SEVERITY;
            FiredRule currentRule = null;
            // The entries come in document order. Each FiredRule sets currentRule and ruleSeverity
            // for the entries after it, until the next FiredRule. Only exact class matches count,
            // and any other entry type, such as active patterns, is skipped.
            for (Object o : schematronOutput.getActivePatternAndFiredRuleAndFailedAssert()) {
                if (o.getClass()==FiredRule.class) {
                    currentRule = (FiredRule)o;
                    log.debug("Fired rule: {}", currentRule.getContext());
                    try {
                        // The rule's role text is parsed with SeverityType.fromValue. A null role,
                        // or one that fromValue rejects with IllegalArgumentException, falls back
                        // to ERROR.
                        ruleSeverity = currentRule.getRole()==null?DEFAULT_ERROR_SEVERITY:SeverityType.fromValue (currentRule.getRole());
                    } catch (IllegalArgumentException iax) {
                        log.warn("Could not parse role {} as severity type, using default {} severity", 
                                currentRule.getRole(), DEFAULT_ERROR_SEVERITY);
                        ruleSeverity = DEFAULT_ERROR_SEVERITY;
                    }
                } else if (o.getClass()==FailedAssert.class) {
                    FailedAssert issue = (FailedAssert)o;
                    log.debug ("Schematron FailedAssert message ({}): {}", 
                            issue.getLocation(), issue.getText());
                    // The assert's flag becomes the issue category. An assert seen before any
                    // FiredRule gets an empty context and the default ERROR severity.
                    issues.add(getIssueObject(testId, issue.getFlag(), currentRule!=null?currentRule.getContext():"",
                                ruleSeverity, issue.getDiagnosticReference(), issue.getText(), issue.getLocation()));
                } else if (o.getClass()==SuccessfulReport.class) {
                    SuccessfulReport issue = (SuccessfulReport)o;
                    log.debug ("Schematron SuccessfulReport message ({}): {}", 
                            issue.getLocation(), issue.getText());
                    issues.add(getIssueObject(testId, issue.getFlag(), currentRule!=null?currentRule.getContext():"",
                                ruleSeverity, issue.getDiagnosticReference(), issue.getText(), issue.getLocation()));
                }
            }
        } catch (Exception e) {
            throw new ValidatorException (ValidatorCoreError.ESVE_5030_SCHEMATRON_EVALUATION, e, 
                    schematronRuleFilePath, e.getMessage());
        }
        
        // Rename XSLT and converted SCH files created by debug mode of Schematron library
        if (outputXSLT && outputPath!=null) {
            saveXSLTDebugOutput (outputPath, schematronRuleFilePath.getFileName().toString(), outputPrefix, ".xslt");
            saveXSLTDebugOutput (outputPath, schematronRuleFilePath.getFileName().toString(), outputPrefix, ".min-xslt.sch");
        }
        
        // Save SVRL file for debugging purposes, if configured
        if (outputSVRL && outputPath!=null) {
            // For example, prefix "run1" and rule file "rules.sch" give "run1.rules.sch.svrl.xml";
            // with a null prefix the name is "rules.sch.svrl.xml".
            Path outputFilePath = outputPath.resolve ((outputPrefix!=null?outputPrefix+".":"") +
                        schematronRuleFilePath.getFileName().toString() + ".svrl.xml");
            try {
                ObjectFactory sof = new ObjectFactory();
                JAXBElement<SchematronOutputType> schOutputRoot = sof.createSchematronOutput(schematronOutput);
                // The JAXB context is built from the package name of the SVRL classes, so it
                // covers the ObjectFactory used above.
                JAXBContext jaxbCtx = JAXBContext.newInstance (SchematronOutputType.class.getPackage().getName());
                Marshaller marshaller = jaxbCtx.createMarshaller();
                marshaller.setProperty (Marshaller.JAXB_ENCODING, "UTF-8");
                marshaller.setProperty (Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
                try (OutputStream os = new FileOutputStream (outputFilePath.toFile())) {
                    marshaller.marshal(schOutputRoot, os);
                }
            } catch (Exception e) {
                log.warn ("Could not save SVRL debug output from to <" + outputFilePath + ">: " + e.getMessage(), e);
            }
        }
        
        return issues;
    }

    /**
     * Move XSLT debug output from default name to one that includes the configured output prefix
     * @param outputPath           Existing output folder path
     * @param schematronRuleFileName Schematron rule file name
     * @param outputPrefix         Output prefix name, if specified
     * @param fileExt              File extension incl. leading dot
     */
    private static void saveXSLTDebugOutput(Path outputPath, String schematronRuleFileName, String outputPrefix, String fileExt) {
        // The library writes its debug file as the rule file name plus the extension, for example
        // "rules.sch.xslt". With prefix "run1" it is moved to "run1.rules.sch.xslt". With a null
        // prefix, source and target are the same path. If the file is absent, nothing happens.
        Path xsltDebugPath = outputPath.resolve(schematronRuleFileName + fileExt);
        if (Files.exists(xsltDebugPath)) {
            Path finalXsltDebugPath = outputPath.resolve ((outputPrefix!=null?outputPrefix+".":"") +
                    schematronRuleFileName + fileExt);
            try {
                // REPLACE_EXISTING overwrites a file left by an earlier run that used the same
                // prefix.
                Files.move(xsltDebugPath, finalXsltDebugPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // A failed move is only logged and does not stop validation.
                log.warn ("Could not move XSLT debug output from <" + xsltDebugPath + "> to final destination <" + finalXsltDebugPath + ">: " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * Read SCH rule file and check if it contains strings indicating that it uses XSLT functionality. This is done
     * to branch off to the correct Schematron implementation.
     * Any references to functionality inside external SCH files is not considered here.
     * @param schematronRuleFilePath Schematron rule file to check
     * @return True, if the quoted XSLT namespace URI appears in the rule file
     */
    private static boolean usesXsl (Path schematronRuleFilePath) {
        byte[] encoded;
        try {
            encoded = Files.readAllBytes(schematronRuleFilePath);
        } catch (IOException e) {
            throw new ValidatorException (ValidatorCoreError.ESVE_5020_SCHEMATRON_VALIDATION, e, 
                    schematronRuleFilePath, e.getMessage());
        }
        // The bytes are decoded as UTF-8 whatever encoding the rule file declares. That is enough
        // for an ASCII substring match.
        String ruleFileText = new String(encoded, StandardCharsets.UTF_8);
        return ruleFileText.contains (XSLT_NAMESPACE);
    }
    
    /**
     * The anonymous handler captures testId and the caller's issue list, so every callback appends
     * directly to the list that evaluateRules returns.
     */
    private static IPSErrorHandler getPureErrorHandler (String testId, List<ValidationIssue> issues) {
        return new IPSErrorHandler() {
            
            @Override
            public void warn (IReadableResource res, IPSElement srcElement, String message) {
                log.warn("Warning when handling {} element {}: {}.", res.getPath(), srcElement.toString(), message);
                // A warning passes no Throwable, so the issue's last field is null.
                issues.add(getIssueObject(testId, SeverityType.WARNING, srcElement, message, null));
            }
            
            @Override
            public void error (IReadableResource res, IPSElement srcElement, String message, Throwable t) {
                log.warn("Error when handling {} element {}: {} - with exception message {}.", 
                        res.getPath(), srcElement.toString(), message, t.getMessage());
                issues.add(getIssueObject(testId, SeverityType.ERROR, srcElement, message, t));
            }
            
            @Override
            public void error (IPSElement srcElement, String message) {
                log.warn("Error when handling element {}: {}.", srcElement.toString(), message);
                issues.add(getIssueObject(testId, SeverityType.ERROR, srcElement, message, null));
            }
        };
    }
    
    private static ValidationIssue getIssueObject (String testId, SeverityType severity, IPSElement srcElement, String message, Throwable t) {
        // Rule-file issues use category "-1" and an empty rule context. The element's string form
        // serves as the location and the exception message as the last field.
        return new ValidationIssue(testId, "-1", "", srcElement.toString(), message, severity, 
                t!=null?t.getMessage():null);
    }
    
    private static ValidationIssue getIssueObject (String testId, String category, String ruleContext, SeverityType severity, 
            List<DiagnosticReference> diagnosticReference, String text, String location) {
        if (location.contains("*[local-name()='")) {
            // Remove unnecessary parts to make location look more human-friendly
            location = location.replace("*[local-name()='", "").replace("']", "");
        }
        String recoveryInfo = null;
        // Only the text of the first diagnostic reference is kept; any further ones are dropped.
        if (diagnosticReference!=null && diagnosticReference.size()>0) {
            recoveryInfo = diagnosticReference.get(0).getText();
        }
        return new ValidationIssue(testId, category, ruleContext, location, text, severity, recoveryInfo);
    }
    
}
