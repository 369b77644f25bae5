/*
 * Computes a file's MD5 digest as an uppercase hex string.
 */
package eu.quasarel.esub.builder.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.DatatypeConverter;

public class HashUtils {

    public static String getMd5(Path fileSrc) throws IOException, NoSuchAlgorithmException {
        // Reads the whole file into memory at once, so file size is bounded by the heap. The
        // 16-byte digest becomes 32 hex characters.
        byte[] fileBytes = Files.readAllBytes(fileSrc);
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(fileBytes);
        return DatatypeConverter.printHexBinary(digest).toUpperCase();
    }
}
