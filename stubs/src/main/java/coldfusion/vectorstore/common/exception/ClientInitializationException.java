// Stand-in for the host's ClientInitializationException: a vector store client could not be built.
package coldfusion.vectorstore.common.exception;

public class ClientInitializationException extends RuntimeException {

    public ClientInitializationException(String provider, Throwable cause) {
        super("Could not create the " + provider + " client: " + cause.getMessage(), cause);
    }

    public ClientInitializationException(String provider, String message) {
        super("Could not create the " + provider + " client: " + message);
    }
}
