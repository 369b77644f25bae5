/*
 * Exposes JAX-RS endpoints under "iuclid" for client settings, server info and health, job
 * management and bulk literature deletion. Settings calls go to IuclidClient, and job calls go to
 * IuclidController. Adding jobs resolves a table-of-contents node's documents through the dossier
 * and document resources.
 */
package eu.quasarel.esub.builder.iuclid;

import eu.quasarel.esub.builder.domain.document.DOCUMENT_VERSION;
import eu.quasarel.esub.builder.domain.document.DocumentVersionResource;
import eu.quasarel.esub.builder.domain.document.dto.DocumentAssignmentDto;
import eu.quasarel.esub.builder.domain.dossier.DossierProjectResource;
import eu.quasarel.esub.builder.iuclid.dto.AboutInfo;
import eu.quasarel.esub.builder.iuclid.dto.HealthInfo;
import eu.quasarel.esub.builder.iuclid.dto.IuclidSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.transaction.Transactional;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("iuclid")
@Singleton
public class IuclidResource {
	
	/* Dossier Project Resource */
	
	@Inject
	private DossierProjectResource dossierProjectRes;

	/* Document Version Resource */
	
	@Inject
	private DocumentVersionResource documentVersionRes;
	
	/* Iuclid Controller */
	
	@Inject
	private IuclidController iuclidCtrl;
	
	/* Iuclid Client */
	
	@Inject
	private IuclidClient iuclidClient;
	
	/* External Methods */
	
	@GET
	@Path("settings")
	@Produces(MediaType.APPLICATION_JSON)
	public IuclidSettings getSettings() throws Exception {
		return iuclidClient.getSettings();
	}

	@POST
	@Path("settings")
	@Produces(MediaType.APPLICATION_JSON)
	@Transactional
	public IuclidSettings updateSettings(IuclidSettings settings) throws Exception {
		// The connection test runs first; if it throws, setSettings is skipped and the old
		// settings stay in force.
		iuclidClient.testConnection(settings);
		iuclidClient.setSettings(settings);
		return iuclidClient.getSettings();
	}

	@GET
	@Path("about")
	@Produces(MediaType.APPLICATION_JSON)
	public AboutInfo getAbout() throws Exception {
		return iuclidClient.getAbout();
	}

	@GET
	@Path("health")
	@Produces(MediaType.APPLICATION_JSON)
	public HealthInfo getHealth() throws Exception {
		return iuclidClient.getHealth();
	}

	@GET
	@Path("job")
	@Produces(MediaType.APPLICATION_JSON)
	public Collection<Job> getJobs() throws Exception {
		return iuclidCtrl.getJobs();
	}

	@GET
	@Path("job/{jobId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Job getJob(
			@PathParam("jobId") UUID jobId) throws Exception {
		return iuclidCtrl.getJob(jobId);
	}
	
	@POST
	@Path("job/project/{projectId}/version/{versionId}/toc/node/{tocNodeId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Transactional
	public List<Job> addJobs(
			@PathParam("projectId") UUID projectId,
			@PathParam("versionId") UUID versionId,
			@PathParam("tocNodeId") UUID tocNodeId
			) throws Exception {
		// get all assigned documents within a toc node
		List<DocumentAssignmentDto> tocNodeDocs = dossierProjectRes.requestGetTocNodeDocuments(projectId, versionId, tocNodeId, true);
		// create corresponding jobs
		List<Job> newJobs = new ArrayList<Job>();
		// One job is made per assigned document, keyed by its version id, so posting the same node
		// again replaces the earlier jobs.
		for (DocumentAssignmentDto docAssign : tocNodeDocs) {
			DOCUMENT_VERSION docVersion = documentVersionRes.getById(docAssign.getVersion().getId());
			newJobs.add(iuclidCtrl.addJob(new Job(docVersion)));
		}
		return newJobs;
	}

	@POST
	@Path("job/run")
	@Produces(MediaType.APPLICATION_JSON)
	@Transactional
	public List<Job> runJobs() throws Exception {
		// run new and failed jobs
		return iuclidCtrl.runJobs();
	}

	@DELETE
	@Path("job")
	@Produces(MediaType.APPLICATION_JSON)
	public void clearJobs() throws Exception {
		iuclidCtrl.clearJobs();
	}

	@DELETE
	@Path("job/{jobId}")
	@Produces(MediaType.APPLICATION_JSON)
	public void clearJob(
			@PathParam("jobId") UUID jobId) throws Exception {
		iuclidCtrl.clearJob(jobId);
	}

	@DELETE
	@Path("literature")
	@Produces(MediaType.APPLICATION_JSON)
	public void deleteAllLiteratureReferences() throws Exception {
		// Deletes every reference that the client's deletion search returns, one at a time.
		iuclidClient.deleteAllLiteratureReferences();
	}

}
