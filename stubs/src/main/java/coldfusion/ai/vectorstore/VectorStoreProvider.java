// Stand-in for the host's VectorStoreProvider: the vector store kinds the host knows.
package coldfusion.ai.vectorstore;

public enum VectorStoreProvider {
    PINECONE
}
