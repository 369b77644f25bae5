package eu.quasarel.esub.builder.iuclid;

/**
 * Web socket message telling the clients that a job changed.
 */
public class JobWSMessage {

	/**
	 * Both fields are null until set.
	 */
	private JobWSMessageType type;
	private Job job;

	public JobWSMessageType getType() {
		return type;
	}

	public void setType(JobWSMessageType type) {
		this.type = type;
	}

	public Job getJob() {
		return job;
	}

	public void setJob(Job job) {
		this.job = job;
	}
}
