/*
 * Declares an empty class with no members or behaviour.
 */
package eu.quasarel.esub.builder.util;

public class ConfigHelper
{
}
