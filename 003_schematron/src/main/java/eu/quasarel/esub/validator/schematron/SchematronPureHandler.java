/*
 * Evaluates a rule file with the ph-schematron pure engine and returns its SVRL result. Before
 * evaluation, two one-argument XPath functions are registered under a custom namespace, createPath
 * and resolvePID, and an empty variable resolver is set. Rule-file problems are reported to the
 * caller's error handler. An invalid rule file raises 5010, and any other failure is wrapped as
 * 5020.
 */
package eu.quasarel.esub.validator.schematron;

import com.helger.commons.io.resource.FileSystemResource;
import com.helger.commons.io.resource.IReadableResource;
import com.helger.schematron.pure.SchematronResourcePure;
import com.helger.schematron.pure.errorhandler.IPSErrorHandler;
import com.helger.xml.xpath.MapBasedXPathFunctionResolver;
import com.helger.xml.xpath.MapBasedXPathVariableResolver;

import eu.quasarel.esub.validator.api.exception.ValidatorCoreError;
import eu.quasarel.esub.validator.api.exception.ValidatorException;

import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.oclc.purl.dsdl.svrl.SchematronOutputType;

public class SchematronPureHandler {
    
    protected static final Logger log = LogManager.getLogger(SchematronPureHandler.class);

    private static final String CUSTOM_FUNCTION_NAMESPACE = "http://esubmission.quasarel.eu/validator";
    private static final String CUSTOM_FUNCTION_CREATEPATH = "createPath";
    private static final String CUSTOM_FUNCTION_RESOLVEPID = "resolvePID";
    
    public static SchematronOutputType evaluateRules(Path targetXmlFilePath, Path schematronRuleFilePath, IPSErrorHandler errorHandler) {
        MapBasedXPathFunctionResolver customFunctionResolver = new MapBasedXPathFunctionResolver();
        // The arity of 1 means a rule calls createPath with exactly one argument. Relative paths
        // then resolve against the folder that holds the target XML.
        customFunctionResolver.addUniqueFunction(CUSTOM_FUNCTION_NAMESPACE, CUSTOM_FUNCTION_CREATEPATH, 1, 
                new SchematronCreatePathFunction(targetXmlFilePath.getParent()));
        customFunctionResolver.addUniqueFunction(CUSTOM_FUNCTION_NAMESPACE, CUSTOM_FUNCTION_RESOLVEPID, 1, 
                new SchematronResolvePIDFunction());
        // The variable resolver is set without any entries.
        MapBasedXPathVariableResolver customVariableResolver = new MapBasedXPathVariableResolver();
        IReadableResource targetXmlResource = new FileSystemResource (targetXmlFilePath);
        try {
            log.debug("Try as SchematronResourcePure with custom FunctionResolver");
            SchematronResourcePure srp = SchematronResourcePure.fromFile(schematronRuleFilePath.toFile()); 
            srp.setFunctionResolver(customFunctionResolver);
            srp.setVariableResolver(customVariableResolver);
            // The handler is set before isValidSchematron so that problems found while reading the
            // rule file already reach it.
            srp.setErrorHandler(errorHandler);
            // This check reads the rule file. An invalid file stops evaluation before the target
            // XML is read.
            if (!srp.isValidSchematron()) throw new ValidatorException (ValidatorCoreError.ESVE_5010_SCHEMATRON_INVALID_RULE_FILE, 
                    schematronRuleFilePath);
            return srp.applySchematronValidationToSVRL(targetXmlResource);
        } catch (ValidatorException e) {
            throw e;
        } catch (Exception e) {
            throw new ValidatorException (ValidatorCoreError.ESVE_5020_SCHEMATRON_VALIDATION, e, 
                    schematronRuleFilePath, e.getMessage());
        }
    }
    
}
