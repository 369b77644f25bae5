/*
 * Serves two endpoints under viewer. The first finds the viewer's install folder by running the
 * Windows reg command and parsing its output. The second launches the viewer executable on a
 * submission path. Opening checks that the requested folder holds the executable and equals the
 * folder the lookup reports, so the registry query runs again on every open request.
 */
package eu.quasarel.esub.builder.viewer;

import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.Transactional;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

@Path("viewer")
@Transactional
public class ViewerResource
{

    private static final Logger logger = Logger.getLogger(ViewerResource.class);

    @GET
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public AbstractMap.SimpleEntry<String, String> findViewerPath()
    {
        try
        {
            List<String> viewerRegPaths = getRegistryValue("HKCU\\Software\\ECPA\\eSubmissionViewer");
            if (viewerRegPaths.size() > 0)
            {
                // the last listed subkey is queried for its REG_SZ value holding the install path
                String viewerRegPath = viewerRegPaths.get(viewerRegPaths.size() - 1);
                List<String> viewerRegPathValues = getRegistryValue(viewerRegPath);

                for (String viewerRegPathValue : viewerRegPathValues)
                {
                    if (viewerRegPathValue.contains("REG_SZ"))
                    {
                        // The greedy regex removes everything up to and including the last REG_SZ,
                        // then trim strips the spacing. For example, "    Path    REG_SZ
                        // C:\Viewer" gives "C:\Viewer".
                        return new AbstractMap.SimpleEntry<String, String>("path", viewerRegPathValue.replaceAll(".*REG_SZ", "").trim());
                    }
                }
            }
        }
        catch (Exception ex)
        {
            logger.error("Cannot read registry to find eSubmission Viewer path: " + ex.getMessage(), ex);
        }
        // Reached when the key lists nothing, holds no REG_SZ value, or the query threw. Callers
        // then get an empty path rather than an error.
        return new AbstractMap.SimpleEntry<String, String>("path", "");
    }

    private List<String> getRegistryValue(String path) throws IOException, InterruptedException
    {
        // The key must contain no spaces, because exec splits this single command string on
        // whitespace into separate arguments.
        Process process = Runtime.getRuntime().exec("reg query " + path);
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        List<String> lines = new ArrayList<>();
        while ((line = in.readLine()) != null)
        {
            if (StringUtils.isNotEmpty(line))
            {
                lines.add(line);
            }
        }
        // Only standard output is read, and the exit code is ignored, so a missing key just yields
        // whatever lines were printed, often none.
        process.waitFor();
        in.close();

        return lines;
    }

    @POST
    @Path("/open")
    @Produces({MediaType.APPLICATION_JSON})
    public void openViewer(OpenViewerAction action)
    {
        java.nio.file.Path viewerPath = Paths.get(action.getViewerPath(), "eSubmissionViewer.exe");
        if (Files.notExists(viewerPath))
        {
            throw new BuilderException(BuilderError.BE_1000_GENERAL_ERROR, "eSubmission viewer executable does not exist: " + viewerPath);
        }
        // If the lookup fails it returns an empty path, and the request is then rejected here.
        if (!viewerPath.getParent().equals(Paths.get(findViewerPath().getValue())))
        {
            throw new BuilderException(BuilderError.BE_1000_GENERAL_ERROR, "eSubmission viewer executable is not the installed one: " + viewerPath);
        }
        String subPath = action.getSubmissionPath();

        // The submission path goes in as a single argument without a shell, so spaces in it stay
        // intact. Null becomes an empty argument.
        ProcessBuilder pb = new ProcessBuilder(viewerPath.toString(), subPath != null ? subPath : "");
        try
        {
            // start returns without waiting for the viewer, so the request completes while the
            // viewer keeps running.
            pb.start();
        }
        catch (IOException e)
        {
            throw new BuilderException(BuilderError.BE_1000_GENERAL_ERROR, "Cannot start eSubmission viewer executable: " + viewerPath);
        }
    }
}
