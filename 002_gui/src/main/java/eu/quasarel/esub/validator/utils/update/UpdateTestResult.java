package eu.quasarel.esub.validator.utils.update;

import java.util.List;

/**
 * The outcome of a test configuration update: success, or the reason it failed, and the test
 * configurations it installed.
 */
public class UpdateTestResult {

	private final boolean success;
	private final String reason;
	/**
	 * Empty for a local update. It can hold names even when success is false, because a partial
	 * update still installs some.
	 */
	private final List<String> testConfigs;

	public UpdateTestResult(boolean success, String reason, List<String> testConfigs) {
		this.success = success;
		this.reason = reason;
		this.testConfigs = testConfigs;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getReason() {
		return reason;
	}

	public List<String> getTestConfigs() {
		return testConfigs;
	}
}
