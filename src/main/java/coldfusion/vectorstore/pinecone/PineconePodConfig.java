/*
 * Holds the dimension, environment and pod type for a pod-based Pinecone index, filled from a user
 * struct through the consumer map this class exposes. PineconeConfiguration reads these values to
 * create the index or to check an existing one.
 */
package coldfusion.vectorstore.pinecone;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFPositiveIntegerValidator;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Arrays;
import java.util.Collections;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
public class PineconePodConfig {

    private Integer dimension;
    private String environment;
    private String podType;

    /**
     * The enum singleton builds the map once, when getConsumerMap first touches INSTANCE, and JVM
     * class initialization ensures that build runs on one thread only.
     */
    private enum ConsumerMapHolder {
        INSTANCE;

        private final ConsumerMap<PineconePodConfig> consumerMap;
        private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

        ConsumerMapHolder() {
            this.consumerMap = createConsumerMap();
        }

        private ConsumerMap<PineconePodConfig> createConsumerMap() {
            final ConsumerMap<PineconePodConfig> map = new ConsumerMap<>();

            // Dimension must be present and a positive integer, while environment and podType only
            // need to be non-null.
            map.put("dimension", new ConsumerValidator<>((config, value) -> config.setDimension(
                    typeCaster.getIntegerProperty(value)),
                    Arrays.asList(NotNullValidator.INSTANCE, new CFPositiveIntegerValidator("dimension"))));

            map.put("environment", new ConsumerValidator<>((config, value) -> config.setEnvironment(
                    typeCaster.getStringProperty(value)),
                    Collections.singletonList(NotNullValidator.INSTANCE)));

            map.put("podType", new ConsumerValidator<>((config, value) -> config.setPodType(
                    typeCaster.getStringProperty(value)),
                    Collections.singletonList(NotNullValidator.INSTANCE)));

            return map;
        }
    }

    public static ConsumerMap<PineconePodConfig> getConsumerMap() {
        return ConsumerMapHolder.INSTANCE.consumerMap;
    }
}
