/*
 * Keeps an in-memory registry of build jobs keyed by document version id. It hands jobs to a JMS
 * queue for processing and broadcasts each status change to every open WebSocket session. Jobs are
 * added first, then run, which enqueues them and marks them EXECUTE. updateJob reports progress or
 * errors back, which also triggers the broadcast. The ConcurrentHashMap is the only shared state,
 * and it lives only in memory.
 */
package eu.quasarel.esub.builder.iuclid;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;
import eu.quasarel.esub.builder.rs.WSSessionManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.JMSContext;
import javax.jms.ObjectMessage;
import javax.jms.Queue;

import org.jboss.logging.Logger;

@ApplicationScoped
public class IuclidController {

	private static final Logger logger = Logger.getLogger(IuclidController.class);

	/* JMS Core */

	@Resource(name = "JmsXA")
	private ConnectionFactory jmsConnectionFactory;

	/* Queues */
	
	@Resource(mappedName = "java:/jms/queue/iuclid-job-created-queue")
	private Queue jobCreatedQueue;

	/* WS Session Manager */
	
	@Inject
	private WSSessionManager wsSessionMgr;
	
	/* Jobs */
	
	private Map<UUID,Job> jobs = new ConcurrentHashMap<>();

	/* JSON transformer */
	
	private ObjectMapper objectMapper = new ObjectMapper();
	
	/* Job Methods */

	public Job addJob(Job job) {
		// A null job is ignored and returned as null.
		if (job == null) {
			return null;
		}
		// add job to list
		try {
			// Any earlier job for the same document version is replaced, so each version has at
			// most one job.
			jobs.remove(job.getDocumentVersionId());
			jobs.put(job.getDocumentVersionId(), job);
		} catch (Exception e) {
			throw new BuilderException(BuilderError.BE_8000_IUCLID_JOB_ADD, e, job.getDocumentVersionId().toString(), e.getMessage());
		}
		return job;
	}

	public List<Job> runJobs() {
		// Only NEW and ERROR jobs are sent. A send failure throws out of the stream, so jobs after
		// it are not sent in that call.
		return jobs.values().stream().filter(
				job -> (JobStatus.NEW.equals(job.getStatus()) || (JobStatus.ERROR.equals(job.getStatus())))).map(job -> runJob(job.getDocumentVersionId())).collect(Collectors.toList());
	}

	public Job runJob(UUID jobId) {
		// get job
		Job job = getJob(jobId);
		if (job == null) {
			return null;
		}
		// send job as message
		sendJobMessage(job);
		// return updated job
		return job;
	}

	public void updateJob(UUID documentVersionId, BuilderException exception) {
		updateJob(documentVersionId, JobStatus.ERROR, null, exception);
	}

	public void updateJob(UUID documentVersionId, JobStatus updatedStatus, UUID literatureReferenceId) {
		updateJob(documentVersionId, updatedStatus, literatureReferenceId, null);
	}

	/**
	 * An unknown id is ignored. Passing null for literatureReferenceId or exception clears the
	 * stored value.
	 */
	public void updateJob(UUID documentVersionId, JobStatus updatedStatus, UUID literatureReferenceId, BuilderException exception) {
		Job updatedJob = null;
		// update job
		try {
			// check job
			if (!jobs.containsKey(documentVersionId)) {
				return;
			}
			// get job
			updatedJob = jobs.get(documentVersionId);
			// update job
			updatedJob.setStatus(updatedStatus);
			updatedJob.setLiteratureReferenceId(literatureReferenceId);
			updatedJob.setError(exception != null ? exception.getErrorResponse() : null);
			jobs.put(documentVersionId, updatedJob);
		} catch (Exception e) {
			logger.warn("Cannot update job " + documentVersionId + ": " + e.getMessage(), e);
			return;
		}
		// send websocket messages
		try {
			// create job websocket message
			JobWSMessage msg = new JobWSMessage();
			// The message is serialized once and the same string is sent to each session.
			msg.setType(JobWSMessageType.UPDATED);
			msg.setJob(updatedJob);
			// serialize job websocket message
			String msgStr = objectMapper.writeValueAsString(msg);
			// send job websocket message to all client sessions
			wsSessionMgr.getSessions().stream().forEach(session -> {
				try {
					// send message to single session
					session.getBasicRemote().sendObject(msgStr);
				} catch (Exception e) {
					// A failing session is logged and skipped, so the rest still receive the
					// update.
					logger.warn("Cannot send WebSocket message to session " + session.getId() + ": " + e.getMessage(), e);
				}
			});
		} catch (Exception e) {
			logger.warn("Cannot send WebSocket messages: " + e.getMessage(), e);
		}
	}

	private void sendJobMessage(Job job) {
		try (JMSContext context = jmsConnectionFactory.createContext(JMSContext.SESSION_TRANSACTED)) {
			// create new message
			ObjectMessage message = context.createObjectMessage();
			// Only the document version id is sent; the receiver looks the job up again by that
			// id.
			message.setObject(job.getDocumentVersionId());
			
			// send message
			context.createProducer().setDeliveryMode(DeliveryMode.NON_PERSISTENT).send(jobCreatedQueue, message);
			// The status changes only after send returns, so a failed send leaves the job as it
			// was.
			job.setStatus(JobStatus.EXECUTE);
		} catch (Exception e) {
			throw new BuilderException(BuilderError.BE_8010_IUCLID_JOB_MESSAGE, e, job.getDocumentVersionId().toString(), e.getMessage());
		}
	}

	public Job getJob(UUID jobId) {
		return jobs.get(jobId);
	}

	public Collection<Job> getJobs() {
		// This is the map's live values view, so it reflects later changes to the registry.
		return jobs.values();
	}

	public void clearJobs() {
		jobs.clear();
	}

	public void clearJob(UUID jobId) {
		jobs.remove(jobId);
	}
	
}
