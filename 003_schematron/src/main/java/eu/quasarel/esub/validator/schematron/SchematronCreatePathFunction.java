/*
 * Provides an XPath extension function that takes one string argument, resolves it against a base
 * directory fixed at construction, and returns the resolved path as a file URI.
 * SchematronPureHandler registers it with the folder of the XML file being validated as the base.
 */
package eu.quasarel.esub.validator.schematron;

import java.nio.file.Path;
import java.util.List;

import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;

public class SchematronCreatePathFunction implements XPathFunction {

    private Path basePath;

    public SchematronCreatePathFunction(Path basePath) {
        this.basePath = basePath;
    }
    
    @Override
    public Object evaluate(List args) throws XPathFunctionException {
        if (args.size()!=1) throw new XPathFunctionException("createPath function expects exactly one argument - a filepath relative to the base path");
        if (!(args.get(0) instanceof String)) throw new XPathFunctionException("createPath function expects an argument of type string - a filepath relative to the base path");
        String relativePath = args.get(0).toString();
        Path resolvedPath = basePath.resolve(relativePath);
        return resolvedPath.toUri();
    }

}
