/*
 * Unchecked exception the connector throws for startup and progress-file failures, so no throws
 * clauses are needed; the no-argument form carries a fixed generic message.
 */
package ua.priratix.jmc;

public class MongoConnectorException extends RuntimeException {

    private static final long serialVersionUID = -5137057279891353985L;

    public MongoConnectorException() {
        super("JavaMongoConnector execution");
    }

    public MongoConnectorException(String message) {
        super(message);
    }

    public MongoConnectorException(Throwable cause) {
        super(cause);
    }

    public MongoConnectorException(String message, Throwable cause) {
        super(message, cause);
    }

}
