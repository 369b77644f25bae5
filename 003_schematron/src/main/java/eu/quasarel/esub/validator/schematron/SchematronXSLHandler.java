package eu.quasarel.esub.validator.schematron;

import com.helger.commons.io.resource.FileSystemResource;
import com.helger.commons.io.resource.IReadableResource;
import com.helger.schematron.svrl.SVRLMarshaller;
import com.helger.schematron.xslt.SchematronResourceSCH;

import eu.quasarel.esub.validator.api.exception.ValidatorCoreError;
import eu.quasarel.esub.validator.api.exception.ValidatorException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.oclc.purl.dsdl.svrl.SchematronOutputType;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SchematronXSLHandler {
    
    protected static final Logger log = LogManager.getLogger(SchematronXSLHandler.class);
    
    public static SchematronOutputType evaluateRules(Path targetXmlFilePath, Path schematronRuleFilePath) {
        IReadableResource targetXmlResource = new FileSystemResource (targetXmlFilePath);
        log.info("Trying Schematron rule file {} as SchematronResourceSCH", schematronRuleFilePath);
        IReadableResource schematronRuleResource = new FileSystemResource (schematronRuleFilePath);
        Map<String, Object> schParams = new HashMap<>();
        // Lets rule files contain elements from other namespaces, such as the XSLT elements that
        // send a file down this path.
        schParams.put ("allow-foreign", "true"); // Allow foreign elements in the rule file
        SchematronResourceSCH asr = new SchematronResourceSCH (schematronRuleResource);
        asr.setParameters (schParams);
        
        // This check sits outside the try, so its failure keeps the invalid-rule-file code.
        if (!asr.isValidSchematron()) throw new ValidatorException (ValidatorCoreError.ESVE_5010_SCHEMATRON_INVALID_RULE_FILE, 
                schematronRuleFilePath);
        try {
            Document schDocOut = asr.applySchematronValidation(targetXmlResource);
            // The SVRL document is rearranged before unmarshalling, since reading it expects the
            // description after the diagnostic references.
            fixSVRLSchema(schDocOut);
            return new SVRLMarshaller().read(schDocOut);
        } catch (Exception se) {
            throw new ValidatorException (ValidatorCoreError.ESVE_5020_SCHEMATRON_VALIDATION, se, 
                    schematronRuleFilePath, se.getMessage());
        }
    }
    
    /**
     * Fix wrongly-placed descriptions in SVRL output document.
     * @param schDocOut Schematron output document
     */
    private static void fixSVRLSchema (Document schDocOut) {
        List<Node> fixElements = new ArrayList<>();
        fixElements.addAll (collectElements (schDocOut, "svrl:failed-assert"));
        fixElements.addAll (collectElements (schDocOut, "svrl:successful-report"));
        fixDiagnosticReferenceOrder (fixElements);
    }
    
    /**
     * Fix order of SVRL elements so that the description is placed after the diagnostic references of the
     * respective failed assert or successful report elements.
     * We use a simple solution:
     *    - Wrap the text of each diagnostic-reference in a copy of the svrl:text element
     *    - Move svrl:text element to end of current node
     * @param fixElements List of failed assert or successful report nodes as collected from the SVRL document
     */
    private static void fixDiagnosticReferenceOrder (List<Node> fixElements) {
        for (Node fixElem : fixElements) {
            Node textNode = null;
            // Only the first svrl:text child is moved; any further ones stay in place.
            for (int i=0; i<fixElem.getChildNodes().getLength(); i++) {
                Node childNode = fixElem.getChildNodes().item(i);
                if ("svrl:text".equals (childNode.getNodeName())) {
                    textNode = childNode;
                    break; // Take first svrl:text element child alone
                }
            }
            if (textNode!=null) {
                for (int i=0; i<fixElem.getChildNodes().getLength(); i++) {
                    Node childNode = fixElem.getChildNodes().item(i);
                    if ("svrl:diagnostic-reference".equals (childNode.getNodeName())) {
                        // Each reference gets a deep copy of the text element, so it keeps that
                        // element's name and attributes but holds the reference's own trimmed
                        // text.
                        Node textChild = textNode.cloneNode(true);
                        textChild.setTextContent (childNode.getTextContent().trim());
                        childNode.setTextContent(null);
                        childNode.appendChild (textChild);
                    }
                }
               
                // Moving the text element last puts it after every diagnostic reference.
                fixElem.appendChild (fixElem.removeChild (textNode));
            }
        }
    }
    
    /**
     * Matching is on the prefixed node name, so elements are found only when the output uses the
     * "svrl" prefix. The search does not descend into a matched element.
     */
    private static List<Node> collectElements (Node node, String searchElement) {
        List<Node> foundElements = new ArrayList<>();
        if (node.hasChildNodes()) {
            for (int i=0;i<node.getChildNodes().getLength();i++) {
                Node childNode = node.getChildNodes().item(i);
                if (searchElement.equals (childNode.getNodeName())) {
                    foundElements.add(childNode);
                } else {
                    foundElements.addAll (collectElements (childNode, searchElement));
                }
            }
        }
        return foundElements;
    }
    
}
