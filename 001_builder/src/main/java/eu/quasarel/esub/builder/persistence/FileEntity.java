/*
 * Accessor contract for records carrying a source string and an md5 string.
 */
package eu.quasarel.esub.builder.persistence;

public interface FileEntity {

    String getSource();

    void setSource(String source);

    String getMd5();

    void setMd5(String md5);
}
