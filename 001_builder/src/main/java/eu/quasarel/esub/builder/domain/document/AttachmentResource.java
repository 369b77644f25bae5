/*
 * Adds a file chosen by the user as a new attachment of a document version. The resource holds
 * state: setFamily and setVersion must be called first to supply the family, the version and the
 * version resource. requestSelectAttachment then checks that the version belongs to the family and
 * shows a native file dialog. It hashes the chosen file and saves the version with the new
 * attachment appended.
 */
package eu.quasarel.esub.builder.domain.document;

import eu.quasarel.esub.builder.domain.picklist.PicklistController;
import eu.quasarel.esub.builder.domain.picklist.PicklistEntityValue;
import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;
import eu.quasarel.esub.builder.rs.PlainIdEntityResource;
import eu.quasarel.esub.builder.util.HashUtils;

import java.awt.FileDialog;
import java.awt.Frame;
import java.nio.file.Paths;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.transaction.Transactional;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Dependent
public class AttachmentResource extends PlainIdEntityResource<ATTACHMENT> {

  @Inject
  private PicklistController picklistCtrl;

  private DocumentFamilyResource docFamCtrl;
  private DOCUMENT_FAMILY docFamily;

  private DocumentVersionResource docVerCtrl;
  private DOCUMENT_VERSION docVersion;

  public AttachmentResource setFamily(DocumentFamilyResource docFamCtrl, DOCUMENT_FAMILY docFamily) {
    this.docFamCtrl = docFamCtrl;
    this.docFamily = docFamily;
    return this;
  }

  public AttachmentResource setVersion(DocumentVersionResource docVerCtrl, DOCUMENT_VERSION docVersion) {
    this.docVerCtrl = docVerCtrl;
    this.docVersion = docVersion;
    return this;
  }

  @POST
  @Path("")
  @Produces("application/json")
  @Transactional
  public DOCUMENT_VERSION requestSelectAttachment() {
    // A version that is not part of the configured family is rejected before any dialog is shown.
    if (!docVerCtrl.containsFamilyVersion(docFamily, docVersion.getId())) {
      throw new BuilderException(BuilderError.BE_2200_CHILD_ENTITY_NOT_FOUND, docFamily.getId().toString(),
          docVersion.getId().toString());
    }

    FileDialog dialog = new FileDialog((Frame) null, "Select Attachment");
    dialog.setMode(FileDialog.LOAD);
    dialog.setAlwaysOnTop(true);
    dialog.toFront();
    // This call blocks until the user confirms or cancels, because a FileDialog is modal.
    dialog.setVisible(true);
    dialog.dispose();

    String fileName = dialog.getFile();
    // A null file name means the dialog was cancelled. The version is then returned unchanged and
    // nothing is saved.
    if (fileName == null) {
      return docVersion;
    }

    java.nio.file.Path filePath = Paths.get(dialog.getFiles()[0].getAbsolutePath());

    ATTACHMENT att = new ATTACHMENT();
    att.setSource(filePath.toString());
    att.setTitle(fileName);
    try {
      att.setMd5(HashUtils.getMd5(filePath));
    } catch (Exception ex) {
      throw new BuilderException(BuilderError.BE_1000_GENERAL_ERROR, ex, ex.getMessage());
    }
    // The attachment starts with an empty type, since the dialog offers no type to choose.
    att.setType(new PicklistEntityValue("", ""));

    att.setDocumentVersion(docVersion);
    docVersion.getAttachments().add(att);
    return docVerCtrl.update(docVersion);
  }

}
