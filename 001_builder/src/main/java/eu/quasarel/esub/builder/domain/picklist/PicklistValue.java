/*
 * A picklist entry travels through JAXB and Jackson with all six of its values. Entities, however,
 * keep only a new PicklistEntityValue built from two of them, so info, the enabled flag, the
 * change month and the origin are dropped there. Because each conversion makes a new object,
 * changing it later leaves this entry untouched.
 */
package eu.quasarel.esub.builder.domain.picklist;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.time.YearMonth;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One row of a picklist CSV file; toEntityValue keeps only code and decode for storage in entities.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PicklistValue {

    private String code;
    private String decode;
    private String info;
    /**
     * Primitive, so an entry built with the no-argument constructor starts out disabled.
     */
    private boolean enabled;
    /**
     * Written as text (e.g. "2019-01") in JSON, so no java.time support is needed there.
     */
    @XmlTransient
    @JsonSerialize(using = ToStringSerializer.class)
    private YearMonth lastChange;
    private String origin;

    public PicklistValue() {}

    public PicklistValue(String code, String decode, String info, boolean enabled, YearMonth lastChange, String origin) {
        this.code = code;
        this.decode = decode;
        this.info = info;
        this.enabled = enabled;
        this.lastChange = lastChange;
        this.origin = origin;
    }

    /**
     * Builds a new PicklistEntityValue on each call from code and decode only; a null code or
     * decode is passed on as is.
     */
    public PicklistEntityValue toEntityValue() {
        return new PicklistEntityValue(code, decode);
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

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The serializer is repeated on the getter, so Jackson writes the text form whether it reaches
     * the property through the field or through this getter.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    public YearMonth getLastChange() {
        return lastChange;
    }

    public void setLastChange(YearMonth lastChange) {
        this.lastChange = lastChange;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }
}
