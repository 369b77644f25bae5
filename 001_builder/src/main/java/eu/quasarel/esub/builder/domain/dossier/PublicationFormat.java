/*
 * Publication formats, each printed through toString as its display label, such as "CADDY-xml".
 */
package eu.quasarel.esub.builder.domain.dossier;

public enum PublicationFormat {
    CADDY_XML("CADDY-xml"), GHSTS("GHSTS");

        @Override
    public String toString() {
        return label;
    }
    private String label;
    PublicationFormat(String label){
        this.label = label;
    }
}
