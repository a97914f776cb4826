// Stand-in for the host's DimensionMismatchException: a store's dimension differs from the configured one.
package coldfusion.vectorstore.common.exception;

public class DimensionMismatchException extends RuntimeException {

    public DimensionMismatchException(String kind, String name, int existing, int configured) {
        super("The " + kind + " " + name + " has dimension " + existing + ", but " + configured + " is configured.");
    }
}
