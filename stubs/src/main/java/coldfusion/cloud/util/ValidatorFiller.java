// Stand-in for the host's ValidatorFiller: fills an object from a struct through a ConsumerMap.
package coldfusion.cloud.util;

import java.util.Map;

public enum ValidatorFiller {
    INSTANCE;

    public <T> void fillObject(T target, Map<String, Object> values, ConsumerMap<T> consumers) {
        fillObject(target, values, consumers, true);
    }

    /**
     * With allFields an absent key runs as null, so a NotNullValidator makes it required; without,
     * only the keys present run.
     */
    public <T> void fillObject(T target, Map<String, Object> values, ConsumerMap<T> consumers, boolean allFields) {
        consumers.forEach((field, consumer) -> {
            if (allFields || values.containsKey(field)) {
                consumer.accept(field, target, values.get(field));
            }
        });
    }
}
