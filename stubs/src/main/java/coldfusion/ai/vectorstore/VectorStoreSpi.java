// Stand-in for the host's VectorStoreSpi: what a vector store plug-in hands the host.
package coldfusion.ai.vectorstore;

import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Struct;

public interface VectorStoreSpi {

    VectorStoreClient getServiceClient(VectorStoreConfiguration configuration);

    VectorStoreConfiguration getConfiguration(Struct configStruct);
}
