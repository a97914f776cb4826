// Stand-in for the host's NotNullValidator: the field is required.
package coldfusion.cloud.validator;

public enum NotNullValidator implements Validator {
    INSTANCE;

    @Override
    public void validate(String field, Object value) {
        if (value == null) {
            throw new FieldValidationFailedException(field + " is required.");
        }
    }
}
