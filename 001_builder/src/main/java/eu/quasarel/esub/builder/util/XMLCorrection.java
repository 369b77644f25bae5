/*
 * Defines a callback that edits a parsed DOM document in place.
 */
package eu.quasarel.esub.builder.util;

import org.w3c.dom.Document;

public interface XMLCorrection
{
    void apply(Document document) throws Exception;
}
