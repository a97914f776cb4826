// Stand-in for the host's VectorStoreClient: a client for one configured vector store.
package coldfusion.osgi.services;

public interface VectorStoreClient {
}
