// Stand-in for the host's VectorStoreService: the vector store providers the host knows, by kind.
package coldfusion.server;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.VectorStoreSpi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VectorStoreService {

    private final Map<VectorStoreProvider, VectorStoreSpi> providers = new ConcurrentHashMap<>();

    public void registerServiceProvider(VectorStoreProvider kind, VectorStoreSpi provider) {
        providers.put(kind, provider);
    }

    public void unregisterServiceProvider(VectorStoreProvider kind) {
        providers.remove(kind);
    }

    public VectorStoreSpi getServiceProvider(VectorStoreProvider kind) {
        return providers.get(kind);
    }
}
