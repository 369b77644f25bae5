/*
 * Streams a stored PDF by file id and offers two endpoints that open a local path, or the folder
 * that contains it, with the desktop shell of the machine running the server. For the download,
 * the id is looked up first among main files and then among attachments, and the entity's source
 * path is read from disk.
 */
package eu.quasarel.esub.builder.domain.document;

import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

/**
 * Singleton, so one instance serves all requests; it holds only injected collaborators and no
 * per-request state.
 */
@Singleton
@Path("file")
public class FileResource
{

    @Inject
    private MainFileResource mainFileCtrl;

    @Inject
    private AttachmentResource attCtrl;

    @GET
    @Path("{fileId}")
    @Produces("application/pdf")
    public Response requestGetById(final @PathParam("fileId") UUID fileId)
    {
	String fileSource = null;
	// An attachment is looked up only when no main file has this id.
	final Optional<MAIN_FILE> mainFile = mainFileCtrl.findById(fileId);
	if (mainFile.isPresent())
	{
	    fileSource = mainFile.get().getSource();
	}
	else
	{
	    final Optional<ATTACHMENT> att = attCtrl.findById(fileId);
	    if (att.isPresent())
	    {
		fileSource = att.get().getSource();
	    }
	}
	// This covers both an id with no matching entity and an entity whose source is null; both are
	// reported as a missing "FILE".
	if (fileSource == null)
	{
	    throw new BuilderException(BuilderError.BE_2000_ENTITY_NOT_FOUND_BY_ID, "FILE", fileId.toString());
	}

	try
	{
	    // The stream is not closed here; it is handed to the response as its entity.
	    final FileInputStream fileInputStream = new FileInputStream(fileSource);

	    final ResponseBuilder responseBuilder = Response.ok(fileInputStream);
	    responseBuilder.type("application/pdf");
	    // The download name comes from the id, not the source path, so an id like abc gives
	    // filename=abc.pdf.
	    responseBuilder.header("Content-Disposition", "filename=" + fileId.toString() + ".pdf");
	    return responseBuilder.build();
	}
	catch (final Exception e)
	{
	    // Any failure, such as a source path that no longer exists on disk, becomes a general
	    // error that carries the exception's message.
	    throw new BuilderException(BuilderError.BE_1000_GENERAL_ERROR, e, e.getMessage());
	}
    }

    @POST
    @Path("util/open")
    public void openFile(final String filePath)
    {
	// Returns without error when there is no desktop support or the path does not exist.
	if (!isFileUtilAvailable(filePath))
	{
	    return;
	}
	try
	{
	    Desktop.getDesktop().open(new File(filePath));
	}
	catch (final Exception ex)
	{
	}
    }

    @POST
    @Path("util/openFolder")
    public void openFileFolder(final String filePath)
    {
	if (!isFileUtilAvailable(filePath))
	{
	    return;
	}
	try
	{
	    java.nio.file.Path openFilePath = Paths.get(filePath);
	    // A file path is replaced by its parent, so /a/b/x.pdf opens the folder /a/b; a directory
	    // opens as it is.
	    if (!Files.isDirectory(openFilePath))
	    {
		openFilePath = openFilePath.getParent();
	    }

	    Desktop.getDesktop().open(openFilePath.toFile());
	}
	catch (final Exception ex)
	{
	    System.out.println(ex.getMessage());
	}
    }

    private boolean isFileUtilAvailable(final String file)
    {
	if (!Desktop.isDesktopSupported())
	{
	    return false;
	}

	final java.nio.file.Path filePath = Paths.get(file);
	return Files.exists(filePath);
    }

}
