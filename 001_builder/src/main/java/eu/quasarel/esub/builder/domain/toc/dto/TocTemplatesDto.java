/*
 * Pairs the two id lists, standard and custom templates, and stores them as given without copying.
 * It has no setters and no no-argument constructor.
 */
package eu.quasarel.esub.builder.domain.toc.dto;

import java.util.List;

/**
 * Ids of the standard and of the custom ToC templates.
 */
public class TocTemplatesDto {

    private List<String> standardIds;
    private List<String> customIds;

    public TocTemplatesDto(List<String> standardIds, List<String> customIds) {
        this.standardIds = standardIds;
        this.customIds = customIds;
    }

    public List<String> getStandardIds() {
        return standardIds;
    }

    public List<String> getCustomIds() {
        return customIds;
    }
}
