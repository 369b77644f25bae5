/*
 * Holds four values, set once through the full constructor and only read afterwards. The empty
 * constructor leaves status and errorId at 0, and type and message null.
 */
package eu.quasarel.esub.builder.exceptions;

/**
 * JSON body of an error answer: HTTP status, exception type, BuilderError id and message.
 */
public class BuilderErrorResponse {

    private int status;
    private String type;
    private int errorId;
    private String message;

    public BuilderErrorResponse() {
    }

    public BuilderErrorResponse(int status, String type, int errorId, String message) {
        this.status = status;
        this.type = type;
        this.errorId = errorId;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public int getErrorId() {
        return errorId;
    }

    public String getMessage() {
        return message;
    }
}
