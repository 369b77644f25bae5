/*
 * Handles one version's main file as a sub-resource that setFamily and setVersion configure before
 * use. Selection opens a native AWT file dialog on the server machine, then records the chosen
 * PDF's absolute path and MD5 on the version's existing MAIN_FILE or a new one. Deletion removes
 * the MAIN_FILE row and clears the version's link. Both operations first check that the version is
 * in the family, and both finish by saving the version through the parent DocumentVersionResource.
 */
package eu.quasarel.esub.builder.domain.document;

import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;
import eu.quasarel.esub.builder.rs.PlainIdEntityResource;
import eu.quasarel.esub.builder.util.HashUtils;

import java.awt.FileDialog;
import java.awt.Frame;
import java.nio.file.Paths;

import javax.enterprise.context.Dependent;
import javax.transaction.Transactional;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Dependent
public class MainFileResource
    extends
    PlainIdEntityResource<MAIN_FILE>
{

    /**
     * Used both to filter the dialog and to validate the chosen name.
     */
    public static final String MAIN_FILE_EXT = ".pdf";

    private DocumentFamilyResource docFamCtrl;
    private DOCUMENT_FAMILY docFamily;

    private DocumentVersionResource docVerCtrl;
    private DOCUMENT_VERSION docVersion;

    public MainFileResource setFamily(final DocumentFamilyResource docFamCtrl, final DOCUMENT_FAMILY docFamily)
    {
	this.docFamCtrl = docFamCtrl;
	this.docFamily = docFamily;
	return this;
    }

    public MainFileResource setVersion(final DocumentVersionResource docVerCtrl, final DOCUMENT_VERSION docVersion)
    {
	this.docVerCtrl = docVerCtrl;
	this.docVersion = docVersion;
	return this;
    }

    @POST
    @Path("")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public DOCUMENT_VERSION requestSelectMainFile()
    {
	// Repeats the membership check the parent locator skipped, using the family and version
	// objects it bound.
	if (!docVerCtrl.containsFamilyVersion(docFamily, docVersion.getId()))
	{
	    throw new BuilderException(BuilderError.BE_2200_CHILD_ENTITY_NOT_FOUND, docFamily.getId().toString(),
		    docVersion.getId().toString());
	}

	final FileDialog dialog = new FileDialog((Frame) null, "Select Main File");
	// This filter is case-sensitive; the check after the dialog lowercases the name, so a file
	// named REPORT.PDF is rejected here but would pass there.
	dialog.setFilenameFilter((dir, name) -> name.endsWith(MAIN_FILE_EXT));
	dialog.setMode(FileDialog.LOAD);
	dialog.setAlwaysOnTop(true);
	dialog.toFront();
	// FileDialog is modal, so this call blocks the request thread until the user picks a file or
	// cancels; the selection is still readable after dispose.
	dialog.setVisible(true);
	dialog.dispose();

	final String fileName = dialog.getFile();
	// A cancelled dialog yields null, and the version is returned unchanged without saving.
	if (fileName == null)
	{
	    return docVersion;
	}
	else if (!fileName.toLowerCase().endsWith(MAIN_FILE_EXT))
	{
	    throw new BuilderException(BuilderError.BE_4000_FILE_IMPORT, "Main file must be a PDF");
	}
	// getFiles()[0] gives the selected file with its directory, so source stores an absolute path
	// and not just the bare name from getFile.
	final java.nio.file.Path filePath = Paths.get(dialog.getFiles()[0].getAbsolutePath());

	// An existing main file is reused so it keeps its id; otherwise a new one is linked to this
	// version.
	final MAIN_FILE mainFile = (docVersion.getMainFile() != null ? docVersion.getMainFile() : new MAIN_FILE());
	mainFile.setSource(filePath.toString());
	try
	{
	    // Hash failures, for example an unreadable file, become a general error; source has
	    // already been set on the object at that point.
	    mainFile.setMd5(HashUtils.getMd5(filePath));
	}
	catch (final Exception ex)
	{
	    throw new BuilderException(BuilderError.BE_1000_GENERAL_ERROR, ex, ex.getMessage());
	}
	// Both sides of the link are set, and the change is saved through docVerCtrl.update on the
	// version rather than through this resource.
	mainFile.setDocumentVersion(docVersion);

	docVersion.setMainFile(mainFile);

	return docVerCtrl.update(docVersion);
    }

    @DELETE
    @Path("")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public DOCUMENT_VERSION deleteMainFile()
    {
	if (!docVerCtrl.containsFamilyVersion(docFamily, docVersion.getId()))
	{
	    throw new BuilderException(BuilderError.BE_2200_CHILD_ENTITY_NOT_FOUND, docFamily.getId().toString(),
		    docVersion.getId().toString());
	}

	// A version with no main file is reported as a missing MAIN_FILE under the version's id.
	if (docVersion.getMainFile() == null)
	{
	    throw new BuilderException(BuilderError.BE_2000_ENTITY_NOT_FOUND_BY_ID, MAIN_FILE.class.getSimpleName(), docVersion.getId().toString());
	}
	// The row is deleted by its id before the version's reference is cleared and the version is
	// saved.
	deleteById(docVersion.getMainFile().getId());
	docVersion.setMainFile(null);

	return docVerCtrl.update(docVersion);
    }

}
