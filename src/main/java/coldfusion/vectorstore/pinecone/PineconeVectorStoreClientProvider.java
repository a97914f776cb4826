/*
 * Plugs Pinecone into the vector-store service interface. It turns a configuration struct into a
 * validated PineconeConfiguration and wraps that configuration in a PineconeVectorStoreClient.
 */
package coldfusion.vectorstore.pinecone;

import coldfusion.ai.vectorstore.VectorStoreSpi;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Struct;

public class PineconeVectorStoreClientProvider implements VectorStoreSpi {

    @Override
    public VectorStoreClient getServiceClient(VectorStoreConfiguration configuration) {
        // A new client is created on each call; nothing here caches one.
        return new PineconeVectorStoreClient(configuration);
    }

    @Override
    public VectorStoreConfiguration getConfiguration(Struct configStruct) {
        PineconeConfiguration configuration = new PineconeConfiguration();
        
        // Validate that at least one serverless or non-serverless config is provided
        if (configStruct.get("pod") == null && configStruct.get("serverless") == null) {
            // Rejected before any field filling when neither the pod key nor the serverless key
            // has a value, so an empty struct fails here.
            throw new FieldValidationFailedException("Either podConfig or serverlessConfig must be provided for Pinecone configuration.");
        }
        
        // Copies and validates struct fields onto the configuration using the Pinecone-specific
        // consumer.
        ValidatorFiller.INSTANCE.fillObject(configuration, configStruct, PineconeConfigConsumer.getInstance(), false);
        return configuration;
    }
}
