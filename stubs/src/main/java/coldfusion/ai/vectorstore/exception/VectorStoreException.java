// Stand-in for the host's VectorStoreException: a failed vector store call, with a detail text.
package coldfusion.ai.vectorstore.exception;

import lombok.Getter;

@Getter
public class VectorStoreException extends RuntimeException {

    private final String detail;

    public VectorStoreException(String message, String detail, Throwable cause) {
        super(message, cause);
        this.detail = detail;
    }
}
