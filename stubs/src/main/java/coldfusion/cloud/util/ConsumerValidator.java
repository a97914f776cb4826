// Stand-in for the host's ConsumerValidator: a field's setter and the validators it runs first.
package coldfusion.cloud.util;

import coldfusion.cloud.validator.Validator;

import java.util.List;
import java.util.function.BiConsumer;

public class ConsumerValidator<T> {

    private final BiConsumer<T, Object> consumer;
    private final List<? extends Validator> validators;

    public ConsumerValidator(BiConsumer<T, Object> consumer, List<? extends Validator> validators) {
        this.consumer = consumer;
        this.validators = validators;
    }

    public void accept(String field, T target, Object value) {
        validators.forEach(validator -> validator.validate(field, value));
        consumer.accept(target, value);
    }
}
