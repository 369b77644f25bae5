package eu.quasarel.esub.validator.gui.util;

import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.jobs.Job;

/**
 * The validation jobs of the validator perspective, by submission.
 */
public class ValidatorMap extends ConcurrentHashMap<String, Job> {

	private static final long serialVersionUID = 1L;

	/**
	 * True while any validation job is scheduled, waiting or running.
	 */
	public boolean isAnyRunning() {
		// Finished jobs stay in the map with state NONE, so they do not count.
		return values().stream().anyMatch(job -> job.getState() != Job.NONE);
	}
}
