/*
 * Holds the settings for one Pinecone index and turns them into a langchain4j embedding store.
 * getEmbeddingStore creates a client and looks the index up. It then either checks an existing
 * index against the configured dimension and placement, or asks the store builder to create the
 * index from the pod or serverless settings. The API key stays on the object only until that call
 * ends. Failures other than validation errors are classified and rethrown as vector store
 * exceptions that name the index.
 */
package coldfusion.vectorstore.pinecone;

import coldfusion.ai.common.ServiceErrorResult;
import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.ai.vectorstore.exception.VectorStoreException;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.util.RB;
import coldfusion.vectorstore.common.BaseVectorStoreClient;
import coldfusion.vectorstore.common.exception.ClientInitializationException;
import coldfusion.vectorstore.common.exception.DimensionMismatchException;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.pinecone.PineconeEmbeddingStore;
import dev.langchain4j.store.embedding.pinecone.PineconePodIndexConfig;
import dev.langchain4j.store.embedding.pinecone.PineconeServerlessIndexConfig;

import io.pinecone.clients.Pinecone;
import io.pinecone.exceptions.PineconeNotFoundException;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.openapitools.db_control.client.model.DeletionProtection;
import org.openapitools.db_control.client.model.IndexModel;
import org.openapitools.db_control.client.model.IndexModelSpec;
import org.openapitools.db_control.client.model.PodSpec;
import org.openapitools.db_control.client.model.ServerlessSpec;

@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@Getter
@Setter
public class PineconeConfiguration extends VectorStoreConfiguration {

    /**
     * Left out of equals and hashCode, so two configurations that differ only in key compare
     * equal, and clearing the key after use leaves the hash unchanged.
     */
    @EqualsAndHashCode.Exclude
    private String apiKey;
    private String indexName;
    private String namespace;
    private PineconePodConfig podConfig;
    private PineconeServerlessConfig serverlessConfig;
    /**
     * transient, so it is not serialized with the settings. It holds the client made by the latest
     * getEmbeddingStore call and can be read within the package.
     */
    @Getter(AccessLevel.PACKAGE)
    private transient Pinecone pineconeClient;

    EmbeddingStore<TextSegment> getEmbeddingStore() {
        try {
            // Assigned before any lookup, so the field keeps this client even if a later step
            // throws.
            pineconeClient = createPineconeClient();
            Optional<IndexModel> existingIndex = describeIndex(pineconeClient, getIndexName());

            PineconeEmbeddingStore.Builder builder = PineconeEmbeddingStore.builder()
                    .apiKey(getApiKey())
                    .index(getIndexName())
                    .nameSpace(getNamespace());

            // An existing index is never recreated: the checks throw on a mismatch, and only
            // deletion protection is changed in place.
            if (existingIndex.isPresent()) {
                IndexModel index = existingIndex.get();
                validateDimension(index);
                validateImmutableConfig(index);
                updateDeletionProtection(pineconeClient, index);
            } else {
                // When both pod and serverless settings are present, both are passed to the
                // builder in turn, pod first. With neither, the builder gets no create request.
                if (getPodConfig() != null) {
                    builder.createIndex(PineconePodIndexConfig.builder()
                            .dimension(getPodConfig().getDimension())
                            .environment(getPodConfig().getEnvironment())
                            .podType(getPodConfig().getPodType())
                            .build());
                }
                if (getServerlessConfig() != null) {
                    builder.createIndex(PineconeServerlessIndexConfig.builder()
                            .dimension(getServerlessConfig().getDimension())
                            .cloud(getServerlessConfig().getCloud())
                            .region(getServerlessConfig().getRegion())
                            .deletionProtection(DeletionProtection.fromValue(getServerlessConfig().getDeletionProtection()))
                            .build());
                }
            }

            return buildStore(builder);
        } catch (DimensionMismatchException | FieldValidationFailedException e) {
            throw e;
        } catch (Exception e) {
            // Unclassified errors become a ClientInitializationException tagged "pinecone".
            // Classified ones carry either a direct message and detail, or resource keys formatted
            // with the index name.
            ServiceErrorResult result = PineconeVectorStoreClient.classify(e);
            if (!result.isClassified()) {
                throw new ClientInitializationException(
                        VectorStoreProvider.PINECONE.name().toLowerCase(), e);
            }

            if (result.hasDirectMessage()) {
                throw new VectorStoreException(result.getMessage(), result.getDetail(), e);
            }
            String collection = getCollectionIdentifier();
            throw new VectorStoreException(
                    RB.getString(BaseVectorStoreClient.class, result.getMessageKey(), collection),
                    RB.getString(BaseVectorStoreClient.class, result.getDetailKey(), collection), e);
        } finally {
            // Clear credential
            setApiKey(null);
        }
    }

    Pinecone createPineconeClient() {
        return new Pinecone.Builder(getApiKey()).build();
    }

    EmbeddingStore<TextSegment> buildStore(PineconeEmbeddingStore.Builder builder) {
        return builder.build();
    }

    /**
     * Only a not-found answer maps to empty, which sends getEmbeddingStore to the create path. Any
     * other client error propagates to its catch blocks.
     */
    Optional<IndexModel> describeIndex(Pinecone client, String indexName) {
        try {
            return Optional.of(client.describeIndex(indexName));
        } catch (PineconeNotFoundException e) {
            return Optional.empty();
        }
    }

    /**
     * Compares the existing index with the configured size. For example, an index of 1536 with a
     * configured 768 throws DimensionMismatchException carrying both numbers.
     */
    void validateDimension(IndexModel existingIndex) {
        int configuredDimension = getConfiguredDimension();
        int existingDimension = existingIndex.getDimension();

        if (existingDimension != configuredDimension) {
            throw new DimensionMismatchException("index", getIndexName(), existingDimension, configuredDimension);
        }
    }

    /**
     * Serverless settings win over pod settings: a serverless dimension of 1024 with a pod
     * dimension of 1536 gives 1024. A serverless config with a null dimension falls through to the
     * pod one. With neither set, it throws ClientInitializationException with the
     * MISSING_INDEX_CONFIG message.
     */
    int getConfiguredDimension() {
        return Optional.ofNullable(getServerlessConfig())
                .map(PineconeServerlessConfig::getDimension)
                .or(() -> Optional.ofNullable(getPodConfig())
                        .map(PineconePodConfig::getDimension))
                .orElseThrow(() -> new ClientInitializationException(
                        VectorStoreProvider.PINECONE.name().toLowerCase(),
                        RB.getString(PineconeConfiguration.class, "MISSING_INDEX_CONFIG")));
    }

    /**
     * Each check runs only when the configured kind matches the index's spec and the existing
     * value is non-null. The comparison ignores case, so an existing cloud aws accepts a
     * configured AWS, but gcp throws CLOUD_MISMATCH. A configured null against a non-null existing
     * value also throws.
     */
    void validateImmutableConfig(IndexModel existingIndex) {
        IndexModelSpec spec = existingIndex.getSpec();

        if (getServerlessConfig() != null && spec.getServerless() != null) {
            ServerlessSpec serverless = spec.getServerless();
            String existingCloud = serverless.getCloud() != null ? serverless.getCloud().getValue() : null;
            if (existingCloud != null && !existingCloud.equalsIgnoreCase(getServerlessConfig().getCloud())) {
                throw new FieldValidationFailedException(
                        RB.getString(PineconeConfiguration.class, "CLOUD_MISMATCH",
                                getIndexName(), existingCloud, getServerlessConfig().getCloud()));
            }

            String existingRegion = serverless.getRegion();
            if (existingRegion != null && !existingRegion.equalsIgnoreCase(getServerlessConfig().getRegion())) {
                throw new FieldValidationFailedException(
                        RB.getString(PineconeConfiguration.class, "REGION_MISMATCH",
                                getIndexName(), existingRegion, getServerlessConfig().getRegion()));
            }
        }

        if (getPodConfig() != null && spec.getPod() != null) {
            PodSpec pod = spec.getPod();

            String existingEnv = pod.getEnvironment();
            if (existingEnv != null && !existingEnv.equalsIgnoreCase(getPodConfig().getEnvironment())) {
                throw new FieldValidationFailedException(
                        RB.getString(PineconeConfiguration.class, "ENVIRONMENT_MISMATCH",
                                getIndexName(), existingEnv, getPodConfig().getEnvironment()));
            }

            String existingPodType = pod.getPodType();
            if (existingPodType != null && !existingPodType.equalsIgnoreCase(getPodConfig().getPodType())) {
                throw new FieldValidationFailedException(
                        RB.getString(PineconeConfiguration.class, "POD_TYPE_MISMATCH",
                                getIndexName(), existingPodType, getPodConfig().getPodType()));
            }
        }
    }

    /**
     * Only serverless settings are applied. The stored string is turned into a DeletionProtection,
     * and configureServerlessIndex is called only when it differs from the index's current
     * setting, so a matching index makes no remote call.
     */
    private void updateDeletionProtection(Pinecone client, IndexModel existingIndex) {
        Optional.ofNullable(getServerlessConfig())
                .map(config -> DeletionProtection.fromValue(config.getDeletionProtection()))
                .filter(desired -> !desired.equals(existingIndex.getDeletionProtection()))
                .ifPresent(desired -> client.configureServerlessIndex(getIndexName(), desired));
    }

    /**
     * Returns the index name, which is also what the localized error messages in getEmbeddingStore
     * are formatted with.
     */
    @Override
    public String getCollectionIdentifier() {
        return indexName;
    }
}
