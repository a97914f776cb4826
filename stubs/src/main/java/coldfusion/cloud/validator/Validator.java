// Stand-in for the host's field validator type: throws FieldValidationFailedException on a bad value.
package coldfusion.cloud.validator;

public interface Validator {

    void validate(String field, Object value);
}
