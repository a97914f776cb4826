/*
 * Maps each top-level Pinecone option key to a setter on PineconeConfiguration, paired with the
 * validators that value must pass. One shared instance is built lazily, and its constructor
 * registers every key through the inherited put, so the table is complete before getInstance
 * returns it. The nested pod and serverless structs are handed to the consumer maps of
 * PineconePodConfig and PineconeServerlessConfig, which check and set their fields one level down.
 */
package coldfusion.vectorstore.pinecone;

import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.ai.vectorstore.consumer.VectorStoreConfigConsumer;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.CFStructValidator;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.embedding.common.EmbeddingModelFactory;

import java.util.Arrays;
import java.util.Collections;

public class PineconeConfigConsumer extends VectorStoreConfigConsumer<PineconeConfiguration> {

    /**
     * volatile so that a thread seeing a non-null instance also sees its filled map. getInstance
     * locks only while no instance exists yet, and it checks again inside the lock so that two
     * racing callers create a single object.
     */
    private static volatile PineconeConfigConsumer instance;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    private PineconeConfigConsumer() {
        initializePineconeSpecificConsumers();
    }

    public static PineconeConfigConsumer getInstance() {
        if (instance == null) {
            synchronized (PineconeConfigConsumer.class) {
                if (instance == null) {
                    instance = new PineconeConfigConsumer();
                }
            }
        }
        return instance;
    }

    private void initializePineconeSpecificConsumers() {

        put("embeddingModel", new ConsumerValidator<>((config, value) -> {
            // The struct value goes to the factory as is, and the result is cast to
            // EmbeddingModel, so any other return type fails here with a ClassCastException.
            EmbeddingModel embeddingModel = (EmbeddingModel) EmbeddingModelFactory.getInstance().get(value);
            config.setEmbeddingModel(embeddingModel);
        }, Collections.singletonList(CFStructValidator.INSTANCE)));

        put("apiKey", new ConsumerValidator<>((config, value) ->
                config.setApiKey(typeCaster.getStringProperty(value)), Arrays.asList(NotNullValidator.INSTANCE, NonEmptyStringValidator.INSTANCE)));

        put("index", new ConsumerValidator<>((config, value) ->
                config.setIndexName(typeCaster.getStringProperty(value)), Arrays.asList(NotNullValidator.INSTANCE, NonEmptyStringValidator.INSTANCE)));

        put("namespace", new ConsumerValidator<>((config, value) ->
                config.setNamespace(typeCaster.getStringProperty(value)), Collections.singletonList(NonEmptyStringValidator.INSTANCE)));

        put("pod", new ConsumerValidator<>((config, value) -> {
            PineconePodConfig podConfig = new PineconePodConfig();
            ValidatorFiller.INSTANCE.fillObject(podConfig, typeCaster.getMapProperty(value), PineconePodConfig.getConsumerMap());
            config.setPodConfig(podConfig);
        }, Collections.singletonList(CFStructValidator.INSTANCE)));

        put("serverless", new ConsumerValidator<>((config, value) -> {
            PineconeServerlessConfig serverlessConfig = new PineconeServerlessConfig();
            ValidatorFiller.INSTANCE.fillObject(serverlessConfig, typeCaster.getMapProperty(value), PineconeServerlessConfig.getConsumerMap());
            config.setServerlessConfig(serverlessConfig);
        }, Collections.singletonList(CFStructValidator.INSTANCE)));
    }
}
