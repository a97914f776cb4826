// Stand-in for the host's EnumValidator: the value must be one of a set, null passing.
package coldfusion.cloud.validator;

import java.util.Set;

public class EnumValidator implements Validator {

    private final Set<String> values;
    private final String field;

    public EnumValidator(Set<String> values, String field) {
        this.values = values;
        this.field = field;
    }

    @Override
    public void validate(String ignored, Object value) {
        if (value != null && !values.contains(value.toString())) {
            throw new FieldValidationFailedException(field + " must be one of " + values + ".");
        }
    }
}
