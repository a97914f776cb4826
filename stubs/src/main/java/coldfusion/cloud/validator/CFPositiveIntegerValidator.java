// Stand-in for the host's CFPositiveIntegerValidator: a whole number above 0, null passing.
package coldfusion.cloud.validator;

import java.math.BigDecimal;

public class CFPositiveIntegerValidator implements Validator {

    private final String field;

    public CFPositiveIntegerValidator(String field) {
        this.field = field;
    }

    @Override
    public void validate(String ignored, Object value) {
        if (value == null) {
            return;
        }
        try {
            BigDecimal number = new BigDecimal(value.toString());
            if (number.signum() > 0 && number.stripTrailingZeros().scale() <= 0) {
                return;
            }
        } catch (NumberFormatException e) {
            // Falls through to the refusal below.
        }
        throw new FieldValidationFailedException(field + " must be a positive integer.");
    }
}
