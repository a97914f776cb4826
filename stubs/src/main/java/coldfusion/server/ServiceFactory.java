// Stand-in for the host's ServiceFactory: hands out the host's one VectorStoreService.
package coldfusion.server;

public class ServiceFactory {

    private static final VectorStoreService VECTOR_STORE_SERVICE = new VectorStoreService();

    public static VectorStoreService getVectorStoreService(boolean stopping) {
        return VECTOR_STORE_SERVICE;
    }
}
