/*
 * Resolves a configured property to an existing directory and reports each failure as a
 * BuilderException that carries the caller's error code.
 */
package eu.quasarel.esub.builder.util;

import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class ConstantsHelper
{
    /**
     * Checks in three steps: the key must be present, the value must parse as a path, and the path
     * must exist and be a directory. For example, a value naming a regular file fails the last
     * check.
     */
    public static Path getDirectory(Properties cfgProps, BuilderError error, String constantValue)
    {
        if (!cfgProps.containsKey(constantValue))
            throw new BuilderException(error, "Path is not configured: " + constantValue);
        Path path;
        try
        {
            path = Paths.get(cfgProps.getProperty(constantValue));
        }
        catch (Exception ex)
        {
            throw new BuilderException(error, ex, "Path is not valid: " + cfgProps.getProperty(constantValue));
        }
        if (!Files.exists(path) || !Files.isDirectory(path))
            throw new BuilderException(error, "Path does not exist or is not a directory: " + cfgProps.getProperty(constantValue));
        return path;
    }
}
