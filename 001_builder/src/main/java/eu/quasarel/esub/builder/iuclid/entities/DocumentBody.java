/*
 * Generic wrapper whose one value Jackson writes under the exact JSON key GeneralInfo.
 */
package eu.quasarel.esub.builder.iuclid.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DocumentBody<T> {
    private T GeneralInfo;

    @JsonProperty("GeneralInfo")
    public T getGeneralInfo() {
        return GeneralInfo;
    }

    public void setGeneralInfo(final T generalInfo) {
        GeneralInfo = generalInfo;
    }
}
