/*
 * Stores a picklist selection as a code and decode pair embedded in an owning JPA entity, each
 * limited to 255 characters by validation, and compares two such pairs null-safely.
 */
package eu.quasarel.esub.builder.domain.picklist;

import javax.persistence.Embeddable;
import javax.validation.constraints.Size;

import org.apache.commons.lang3.StringUtils;

@Embeddable
public class PicklistEntityValue {

    @Size(max = 255)
    private String code;
    @Size(max = 255)
    private String decode;

    public PicklistEntityValue() {}

    public PicklistEntityValue(String code, String decode) {
        this.code = code;
        this.decode = decode;
    }

    public PicklistEntityValue(PicklistValue plValue) {
        this(plValue.getCode(), plValue.getDecode());
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDecode() {
        return decode;
    }

    public void setDecode(String decode) {
        this.decode = decode;
    }

    /**
     * Two nulls match and exactly one null does not; otherwise code and decode must both be equal,
     * with StringUtils.equals treating two nulls as equal, e.g. ("A", null) matches ("A", null)
     * but not ("A", "").
     */
    public static boolean matches(PicklistEntityValue val1, PicklistEntityValue val2) {
        if ((val1 == null) && (val2 == null)) {
            return true;
        } else if ((val1 == null) && (val2 != null) || (val1 != null) && (val2 == null)) {
            return false;
        } else {
            return StringUtils.equals(val1.getCode(), val2.getCode())
                    && StringUtils.equals(val1.getDecode(), val2.getDecode());
        }
    }
}
