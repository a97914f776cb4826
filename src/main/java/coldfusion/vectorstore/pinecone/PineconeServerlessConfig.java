/*
 * Holds the dimension, cloud, region and deletion protection of a serverless Pinecone index,
 * filled from a user struct through the consumer map this class exposes. Its deletion protection
 * drives both index creation and the in-place update in PineconeConfiguration. It defaults to
 * ENABLED when the key is never set.
 */
package coldfusion.vectorstore.pinecone;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFPositiveIntegerValidator;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.openapitools.db_control.client.model.DeletionProtection;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
public class PineconeServerlessConfig {

    private Integer dimension;
    private String cloud;
    private String region;
    /**
     * Stored as the string form of the enum so it can be checked and lower-cased before
     * PineconeConfiguration converts it with DeletionProtection.fromValue.
     */
    private String deletionProtection = DeletionProtection.ENABLED.toString();

    /**
     * Built once on first use of INSTANCE, as in the pod variant, so every fill shares one map.
     */
    private enum ConsumerMapHolder {
        INSTANCE;

        private final ConsumerMap<PineconeServerlessConfig> consumerMap;
        private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

        ConsumerMapHolder() {
            this.consumerMap = createConsumerMap();
        }

        private ConsumerMap<PineconeServerlessConfig> createConsumerMap() {
            final ConsumerMap<PineconeServerlessConfig> map = new ConsumerMap<>();

            // Case-insensitive ordering lets a membership check match mixed-case input such as
            // Disabled. The consumer below then stores the lower-case form.
            final Set<String> validDeletionProtectionValues = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            validDeletionProtectionValues.add(DeletionProtection.ENABLED.toString());
            validDeletionProtectionValues.add(DeletionProtection.DISABLED.toString());

            // Same rules as the pod settings: dimension must be a positive integer, and cloud and
            // region must be non-null.
            map.put("dimension", new ConsumerValidator<>((config, value) -> config.setDimension(
                    typeCaster.getIntegerProperty(value)),
                    Arrays.asList(NotNullValidator.INSTANCE, new CFPositiveIntegerValidator("dimension"))));

            map.put("cloud", new ConsumerValidator<>((config, value) -> config.setCloud(
                    typeCaster.getStringProperty(value)),
                    Collections.singletonList(NotNullValidator.INSTANCE)));

            map.put("region", new ConsumerValidator<>((config, value) -> config.setRegion(
                    typeCaster.getStringProperty(value)),
                    Collections.singletonList(NotNullValidator.INSTANCE)));

            // A null value falls back to ENABLED, matching the field default. The value is kept in
            // lower case, the only form DeletionProtection.fromValue takes.
            map.put("deletionProtection", new ConsumerValidator<>((config, value) -> config.setDeletionProtection(
                    value != null ? typeCaster.getStringProperty(value).toLowerCase(Locale.ROOT) : DeletionProtection.ENABLED.toString()),
                    Collections.singletonList(new EnumValidator(validDeletionProtectionValues, "deletionProtection"))));

            return map;
        }
    }

    public static ConsumerMap<PineconeServerlessConfig> getConsumerMap() {
        return ConsumerMapHolder.INSTANCE.consumerMap;
    }
}
