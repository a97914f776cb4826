/*
 * Starts an embedded Felix framework and drives BundleActivator by hand against its bundle
 * context. It checks that start publishes one provider in two places: the host's
 * VectorStoreService under the PINECONE kind, and the OSGi registry under the provider's class
 * name. It then checks that stop removes it from both.
 */
package coldfusion.vectorstore.pinecone;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.server.ServiceFactory;
import coldfusion.server.VectorStoreService;

import java.nio.file.Path;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

class BundleActivatorTest {

    @Test
    void startRegistersTheProviderAndStopWithdrawsIt(@TempDir Path storage) throws Exception {
        Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
        felix.start();
        BundleContext context = felix.getBundleContext();
        // The service is fetched before start, so the assertions afterwards read the same instance
        // the activator writes to.
        VectorStoreService service = ServiceFactory.getVectorStoreService(false);
        BundleActivator activator = new BundleActivator();

        activator.start(context);
        Object provider = service.getServiceProvider(VectorStoreProvider.PINECONE);
        assertInstanceOf(PineconeVectorStoreClientProvider.class, provider);
        // The registry hands back the very object the host holds, so a single provider instance
        // serves both lookups.
        assertSame(provider, context.getService(context.getServiceReference(PineconeVectorStoreClientProvider.class.getName())));

        activator.stop(context);
        assertNull(service.getServiceProvider(VectorStoreProvider.PINECONE));
        assertNull(context.getServiceReference(PineconeVectorStoreClientProvider.class.getName()));
        // waitForStop(0) waits with no time limit, so the framework has fully shut down before
        // JUnit removes the temporary storage folder.
        felix.stop();
        felix.waitForStop(0);
    }
}
