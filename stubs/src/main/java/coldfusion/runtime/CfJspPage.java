// Stand-in for the host's CfJspPage: only the error for a method a type does not have.
package coldfusion.runtime;

public class CfJspPage {

    public static class UnsupportedBaseTypeException extends RuntimeException {

        public UnsupportedBaseTypeException(String methodName, Object target) {
            super("Method " + methodName + " is not supported on " + target.getClass().getSimpleName() + ".");
        }
    }
}
