// Stand-in for the host's CFStructValidator: the value must be a struct.
package coldfusion.cloud.validator;

import java.util.Map;

public enum CFStructValidator implements Validator {
    INSTANCE;

    @Override
    public void validate(String field, Object value) {
        if (!(value instanceof Map)) {
            throw new FieldValidationFailedException(field + " must be a struct.");
        }
    }
}
