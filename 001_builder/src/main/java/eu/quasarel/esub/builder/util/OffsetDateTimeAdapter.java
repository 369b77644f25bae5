/*
 * Maps OffsetDateTime to and from ISO offset text for JAXB, passing null through in both
 * directions.
 */
package eu.quasarel.esub.builder.util;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapter writing an OffsetDateTime in ISO offset format, e.g. 2020-03-05T00:00+01:00.
 */
public class OffsetDateTimeAdapter extends XmlAdapter<String, OffsetDateTime> {

    @Override
    public OffsetDateTime unmarshal(String value) throws Exception {
        // Blank or whitespace-only text becomes null; any other text is trimmed first, and text
        // that is not in ISO offset form makes parse throw.
        return value == null || value.trim().isEmpty() ? null : OffsetDateTime.parse(value.trim(), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    @Override
    public String marshal(OffsetDateTime value) throws Exception {
        return value == null ? null : value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

}
