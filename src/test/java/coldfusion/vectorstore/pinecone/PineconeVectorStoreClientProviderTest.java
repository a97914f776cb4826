/*
 * Tests PineconeVectorStoreClientProvider.getConfiguration on its own, with no server. A full
 * struct must fill every PineconeConfiguration getter. Copies of it with one field broken must
 * each throw FieldValidationFailedException. The struct helper is shared with the other tests
 * through a static import.
 */
package coldfusion.vectorstore.pinecone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.Struct;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PineconeVectorStoreClientProviderTest {

    private final PineconeVectorStoreClientProvider provider = new PineconeVectorStoreClientProvider();

    /**
     * Builds a Struct from alternating key and value arguments; for example struct("a", 1, "b", 2)
     * gives {a=1, b=2}. An odd count fails with ArrayIndexOutOfBoundsException, and a non-String
     * key fails the cast.
     */
    static Struct struct(Object... pairs) {
        Struct struct = new Struct();
        for (int i = 0; i < pairs.length; i += 2) {
            struct.put((String) pairs[i], pairs[i + 1]);
        }
        return struct;
    }

    /**
     * The pod dimension is the int 384 and the serverless dimension the text "384", so the test
     * also shows that both forms convert to 384.
     */
    private static Struct config() {
        return struct("apiKey", "key", "index", "docs", "namespace", "team", "embeddingModel", new Struct(),
                "pod", struct("dimension", 384, "environment", "us-east1-gcp", "podType", "p1.x1"),
                "serverless", struct("dimension", "384", "cloud", "aws", "region", "us-east-1", "deletionProtection", "disabled"));
    }

    @Test
    void fillsAConfigurationFromPodAndServerlessBlocks() {
        PineconeConfiguration configuration = (PineconeConfiguration) provider.getConfiguration(config());

        assertEquals("key", configuration.getApiKey());
        assertEquals("docs", configuration.getIndexName());
        assertEquals("team", configuration.getNamespace());
        assertNotNull(configuration.getEmbeddingModel());
        assertEquals(384, configuration.getPodConfig().getDimension());
        assertEquals("us-east1-gcp", configuration.getPodConfig().getEnvironment());
        assertEquals("p1.x1", configuration.getPodConfig().getPodType());
        assertEquals(384, configuration.getServerlessConfig().getDimension());
        assertEquals("aws", configuration.getServerlessConfig().getCloud());
        assertEquals("us-east-1", configuration.getServerlessConfig().getRegion());
        assertEquals("disabled", configuration.getServerlessConfig().getDeletionProtection());
    }

    @Test
    void refusesInvalidStructs() {
        // Dropping both blocks is refused: at least one of pod or serverless must be present.
        Struct neither = config();
        neither.remove("pod");
        neither.remove("serverless");
        assertRefused(neither);

        Struct emptyApiKey = config();
        // An empty apiKey is refused, not only a missing one.
        emptyApiKey.put("apiKey", "");
        assertRefused(emptyApiKey);

        Struct zeroDimension = config();
        // Zero is not accepted as a dimension; it must be a positive whole number.
        block(zeroDimension, "serverless").put("dimension", 0);
        assertRefused(zeroDimension);

        Struct unknownProtection = config();
        // deletionProtection accepts only a fixed set of values, and "sometimes" is not one of
        // them.
        block(unknownProtection, "serverless").put("deletionProtection", "sometimes");
        assertRefused(unknownProtection);

        Struct noPodType = config();
        // A pod block without podType is refused even though the serverless block beside it is
        // valid.
        block(noPodType, "pod").remove("podType");
        assertRefused(noPodType);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> block(Struct config, String name) {
        return (Map<String, Object>) config.get(name);
    }

    /**
     * Each case builds a fresh config(), so only one field is wrong at a time.
     */
    private void assertRefused(Struct config) {
        assertThrows(FieldValidationFailedException.class, () -> provider.getConfiguration(config));
    }
}
