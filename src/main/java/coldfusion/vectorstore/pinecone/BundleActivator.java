/*
 * Plugs the Pinecone vector store provider into the OSGi container and into the vector store
 * service. start builds one provider and hands it to FelixUtil.startBundle under the name
 * "pinecone". When the service is available, start also registers the provider under
 * VectorStoreProvider.PINECONE. stop undoes both steps in reverse order and reuses the
 * registration that start kept.
 */
package coldfusion.vectorstore.pinecone;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.server.ServiceFactory;
import coldfusion.server.VectorStoreService;
import coldfusion.server.felix.FelixUtil;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class BundleActivator implements org.osgi.framework.BundleActivator {

    /**
     * Set by start and passed back to FelixUtil.stopBundle, so it stays null if stop runs before
     * start.
     */
    private ServiceRegistration<?> serviceReg;

    @Override
    public void start(BundleContext context) {
        VectorStoreService vectorStoreService = ServiceFactory.getVectorStoreService(false);
        PineconeVectorStoreClientProvider provider = new PineconeVectorStoreClientProvider();
        serviceReg = FelixUtil.startBundle(context, "pinecone", PineconeVectorStoreClientProvider.class.getName(), provider, null);

        // Vector store service may not exist yet during startup
        if (vectorStoreService != null) {
            vectorStoreService.registerServiceProvider(VectorStoreProvider.PINECONE, provider);
        }
    }

    @Override
    public void stop(BundleContext context) {
        VectorStoreService vectorStoreService = ServiceFactory.getVectorStoreService(true);

        if (vectorStoreService != null) {
            vectorStoreService.unregisterServiceProvider(VectorStoreProvider.PINECONE);
        }
        FelixUtil.stopBundle("pinecone", context, serviceReg);
    }
}
