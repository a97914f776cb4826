// Stand-in for the host's NonEmptyStringValidator: an empty string is refused, null passes.
package coldfusion.cloud.validator;

public enum NonEmptyStringValidator implements Validator {
    INSTANCE;

    @Override
    public void validate(String field, Object value) {
        if (value != null && value.toString().isEmpty()) {
            throw new FieldValidationFailedException(field + " must not be empty.");
        }
    }
}
