// Stand-in for the host's EmbeddingModel: a langchain4j embedding model.
package coldfusion.ai.embedding;

public interface EmbeddingModel extends dev.langchain4j.model.embedding.EmbeddingModel {
}
