// Stand-in for the host's BaseVectorStoreClient: the operations page code calls, done on a langchain4j store.
package coldfusion.vectorstore.common;

import coldfusion.ai.common.ServiceErrorResult;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.ai.vectorstore.exception.VectorStoreException;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingMatch;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public abstract class BaseVectorStoreClient implements VectorStoreClient {

    protected final Logger logger;
    protected final VectorStoreConfiguration configuration;
    private final EmbeddingStore<TextSegment> store;

    protected BaseVectorStoreClient(Logger logger, VectorStoreConfiguration configuration) {
        this.logger = logger;
        this.configuration = configuration;
        this.store = createClient(configuration);
    }

    protected abstract EmbeddingStore<TextSegment> createClient(VectorStoreConfiguration configuration);

    protected abstract void doDeleteCollection();

    protected abstract ServiceErrorResult classifyException(Exception ex);

    public VectorStoreConfiguration getConfiguration() {
        return configuration;
    }

    public String add(Map<String, Object> item) {
        return call(() -> store(List.of(item)).get(0));
    }

    public List<String> addAll(List<?> items) {
        return call(() -> store(items));
    }

    /**
     * Each item holds text (required), id (a new UUID when absent) and metadata (optional).
     */
    @SuppressWarnings("unchecked")
    private List<String> store(List<?> items) {
        List<String> ids = new ArrayList<>();
        List<TextSegment> segments = new ArrayList<>();
        for (Object entry : items) {
            Map<String, Object> item = Cast._Map(entry);
            if (item.get("text") == null) {
                throw new FieldValidationFailedException("text is required.");
            }
            Object id = item.get("id");
            ids.add(id != null ? id.toString() : UUID.randomUUID().toString());
            Map<String, Object> metadata = Cast._Map(item.get("metadata"));
            segments.add(TextSegment.from(item.get("text").toString(),
                    metadata != null ? new Metadata(metadata) : new Metadata()));
        }
        List<Embedding> embeddings = configuration.getEmbeddingModel().embedAll(segments).content();
        store.addAll(ids, embeddings, segments);
        return ids;
    }

    /**
     * Takes text, topK (default 5) and minScore (default 0); returns the matches best first.
     */
    public List<Struct> search(Map<String, Object> query) {
        return call(() -> {
            Embedding embedding = configuration.getEmbeddingModel().embed(Cast._String(query.get("text"))).content();
            EmbeddingSearchRequest request = EmbeddingSearchRequest.builder()
                    .queryEmbedding(embedding)
                    .maxResults(query.get("topK") != null ? FieldTypecastUtil.INSTANCE.getIntegerProperty(query.get("topK")) : 5)
                    .minScore(query.get("minScore") != null ? Double.parseDouble(Cast._String(query.get("minScore"))) : 0)
                    .build();
            return store.search(request).matches().stream().map(this::toStruct).collect(Collectors.toList());
        });
    }

    private Struct toStruct(EmbeddingMatch<TextSegment> match) {
        Struct result = new Struct();
        result.put("id", match.embeddingId());
        result.put("score", match.score());
        result.put("text", match.embedded() != null ? match.embedded().text() : null);
        result.put("metadata", match.embedded() != null ? match.embedded().metadata().toMap() : null);
        return result;
    }

    public void delete(String id) {
        call(() -> {
            store.remove(id);
            return null;
        });
    }

    public void deleteAll(Object ids) {
        call(() -> {
            store.removeAll(((List<?>) Cast._List(ids)).stream().map(Object::toString).collect(Collectors.toList()));
            return null;
        });
    }

    public void deleteCollection() {
        call(() -> {
            doDeleteCollection();
            return null;
        });
    }

    /**
     * Every failure leaves as a VectorStoreException, its text taken from classifyException.
     */
    private <R> R call(Callable<R> operation) {
        try {
            return operation.call();
        } catch (Exception e) {
            ServiceErrorResult result = classifyException(e);
            if (!result.isClassified()) {
                throw new VectorStoreException(e.getMessage(), e.getMessage(), e);
            }
            if (result.hasDirectMessage()) {
                throw new VectorStoreException(result.getMessage(), result.getDetail(), e);
            }
            String collection = configuration.getCollectionIdentifier();
            throw new VectorStoreException(RB.getString(BaseVectorStoreClient.class, result.getMessageKey(), collection),
                    RB.getString(BaseVectorStoreClient.class, result.getDetailKey(), collection), e);
        }
    }
}
