package eu.quasarel.esub.validator.api.exception;

/**
 * Unchecked exception of the validator core; its message is the error's pattern formatted with
 * the given arguments.
 */
public class ValidatorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ValidatorCoreError error;

    public ValidatorException(ValidatorCoreError error, Object... args) {
        // The message is fixed here. Passing fewer args than the pattern needs throws while the
        // exception is being built.
        super (error.format (args));
        this.error = error;
    }

    /**
     * The cause is not a format argument. Its text appears only if passed again in args.
     */
    public ValidatorException(ValidatorCoreError error, Throwable cause, Object... args) {
        super (error.format (args), cause);
        this.error = error;
    }

    public ValidatorCoreError getError() {
        return error;
    }

}
