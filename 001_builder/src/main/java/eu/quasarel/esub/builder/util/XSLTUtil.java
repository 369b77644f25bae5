package eu.quasarel.esub.builder.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Helpers for values written into XSLT input.
 */
public class XSLTUtil {

    /**
     * Name based UUID: the same path always gives the same id, so republished ToC entries keep
     * their ids.
     */
    public static UUID getUUID(String path) {
        // String.valueOf turns a null path into "null", so null maps to one fixed id instead of
        // throwing.
        return UUID.nameUUIDFromBytes(String.valueOf(path).getBytes(StandardCharsets.UTF_8));
    }

}
