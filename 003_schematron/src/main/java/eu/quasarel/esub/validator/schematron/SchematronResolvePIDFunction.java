package eu.quasarel.esub.validator.schematron;

import java.util.List;

import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;

/**
 * PID resolver that simply strips the address space prefix out of the PID string, so a simple ECPA Pid
 * "ECPA:APPLICANT_ID:456" becomes the simple numeric PID 456. This is no full implementation, the PID is not checked, 
 * just handed on, with exception for the splitting of the PID string.
 */
public class SchematronResolvePIDFunction implements XPathFunction {

    @Override
    public Object evaluate(List args) throws XPathFunctionException {
        // Exactly three colon-separated parts are required, so "ECPA:APPLICANT_ID:456" yields
        // "456", while a two-part or four-part string fails. A non-string argument fails the cast
        // with a ClassCastException, not an XPathFunctionException.
        String pidStr = (String)args.get(0);
        String pidParts[] = pidStr.split(":");
        if (pidParts.length != 3) throw new XPathFunctionException("PID has an invalid format. It must "
                + "contain three parts, split by ':' characters.");
        return pidParts[2];
    }

}
