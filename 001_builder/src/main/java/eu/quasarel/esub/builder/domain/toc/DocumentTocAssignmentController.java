/*
 * Spring-free CDI data-access controller for document-to-TOC assignment entities, with all
 * behaviour inherited from the generic id-entity controller.
 */
package eu.quasarel.esub.builder.domain.toc;

import eu.quasarel.esub.builder.domain.document.DOCUMENT_TOC_ASSIGNMENT;
import eu.quasarel.esub.builder.persistence.controller.PlainIdEntityController;

import javax.enterprise.context.Dependent;

@Dependent
public class DocumentTocAssignmentController extends PlainIdEntityController<DOCUMENT_TOC_ASSIGNMENT> {

}
