/*
 * Checked exception for IUCLID client failures. The varargs constructor joins its strings with ",
 * ", so (ex, "a", "b") gives the message "a, b".
 */
package eu.quasarel.esub.builder.iuclid;

import org.apache.commons.lang3.StringUtils;

public class IuclidException extends Exception {
	
	/* Serial Version UID */
	
	private static final long serialVersionUID = 6559651716276789155L;

	/* Exception Constructor Methods */

	public IuclidException(String message) {
		super(message);
	}

	public IuclidException(Throwable throwable) {
		super(throwable);
	}

	public IuclidException(Throwable throwable, String... args) {
		super(StringUtils.join(args, ", "), throwable);
	}

}
