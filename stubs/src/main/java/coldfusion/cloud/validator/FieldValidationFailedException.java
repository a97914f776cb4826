// Stand-in for the host's FieldValidationFailedException: a setting that fails validation.
package coldfusion.cloud.validator;

public class FieldValidationFailedException extends RuntimeException {

    public FieldValidationFailedException(String message) {
        super(message);
    }
}
