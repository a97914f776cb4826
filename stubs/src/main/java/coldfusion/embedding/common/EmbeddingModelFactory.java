// Stand-in for the host's EmbeddingModelFactory: always the in-process all-MiniLM-L6-v2 model.
package coldfusion.embedding.common;

import coldfusion.ai.embedding.EmbeddingModel;

import dev.langchain4j.model.embedding.onnx.allminilml6v2q.AllMiniLmL6V2QuantizedEmbeddingModel;

public class EmbeddingModelFactory {

    private static final EmbeddingModelFactory INSTANCE = new EmbeddingModelFactory();
    private EmbeddingModel model;

    public static EmbeddingModelFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The host's embedding services are out of reach, so the struct's keys are not read.
     */
    public synchronized Object get(Object struct) {
        if (model == null) {
            model = new AllMiniLmL6V2QuantizedEmbeddingModel()::embedAll;
        }
        return model;
    }
}
