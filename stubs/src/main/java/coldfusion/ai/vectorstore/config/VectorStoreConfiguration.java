// Stand-in for the host's VectorStoreConfiguration: settings shared by every vector store.
package coldfusion.ai.vectorstore.config;

import coldfusion.ai.embedding.EmbeddingModel;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public abstract class VectorStoreConfiguration {

    private EmbeddingModel embeddingModel;

    /**
     * The name that error messages give the store's collection.
     */
    public abstract String getCollectionIdentifier();
}
