/*
 * Builds clients through the provider as the host does, against a PineconeStandIn server started
 * once for the whole class. Results are checked both through invoke and by describing the index
 * with a separate Pinecone client built from the same key. The tests cover the full operation
 * cycle on a new serverless index, and how an existing index is compared with a new configuration.
 * They also cover how refused calls surface as exceptions, and the static classify mapping from
 * gRPC statuses and socket errors to ServiceErrorResult.
 */
package coldfusion.vectorstore.pinecone;

import static coldfusion.vectorstore.pinecone.PineconeVectorStoreClientProviderTest.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.ai.common.ServiceErrorResult;
import coldfusion.ai.vectorstore.exception.VectorStoreException;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.Struct;
import coldfusion.vectorstore.common.exception.DimensionMismatchException;

import io.grpc.Status;
import io.pinecone.clients.Pinecone;
import io.pinecone.exceptions.PineconeNotFoundException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openapitools.db_control.client.model.DeletionProtection;
import org.openapitools.db_control.client.model.IndexModel;

import standin.PineconeStandIn;

/**
 * Runs the plug-in as the host joins it against the Pinecone stand-in; each test uses its own
 * index names, since the Pinecone client keeps one data-plane connection per index name.
 */
class PineconeVectorStoreClientTest {

    /**
     * This must equal the key PineconeStandIn is started with; any other key is refused with
     * "Invalid API Key".
     */
    private static final String API_KEY = "test-key";
    private final PineconeVectorStoreClientProvider provider = new PineconeVectorStoreClientProvider();

    @BeforeAll
    static void startPinecone() throws Exception {
        // Listens on 443, the HTTPS port, using the PKCS #12 keystore file and password given
        // here; @BeforeAll runs this once before every test in the class.
        new PineconeStandIn(API_KEY, "stubs/standin.p12", "changeit").start(443);
    }

    /**
     * Gives a config with only a serverless block; dimension, region and deletionProtection are
     * the parts the tests vary.
     */
    private static Struct serverless(String index, int dimension, String region, String deletionProtection) {
        return struct("apiKey", API_KEY, "index", index, "embeddingModel", new Struct(), "serverless",
                struct("dimension", dimension, "cloud", "aws", "region", region, "deletionProtection", deletionProtection));
    }

    /**
     * The client is created or checked against the server inside this call. So this call alone can
     * throw DimensionMismatchException, FieldValidationFailedException or VectorStoreException.
     */
    private PineconeVectorStoreClient client(Struct config) {
        return (PineconeVectorStoreClient) provider.getServiceClient(provider.getConfiguration(config));
    }

    private static IndexModel describe(String index) {
        // Goes through a Pinecone client of its own, so it reports the server's state rather than
        // the plug-in's. It throws PineconeNotFoundException once the index is gone.
        return new Pinecone.Builder(API_KEY).build().describeIndex(index);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> searchIds(PineconeVectorStoreClient client, String text) throws Throwable {
        List<Map<String, Object>> matches = (List<Map<String, Object>>) client.invoke("search",
                new Object[] {struct("text", text, "topK", 3)}, null);
        return matches.stream().map(match -> match.get("id")).collect(Collectors.toList());
    }

    @Test
    void everyOperationRunsOnANewServerlessIndex() throws Throwable {
        // The upper-case "DISABLED" is accepted here, while the provider test uses "disabled", so
        // both spellings reach the server as DeletionProtection.DISABLED.
        PineconeVectorStoreClient client = client(serverless("operations", 384, "us-east-1", "DISABLED"));
        assertEquals(DeletionProtection.DISABLED, describe("operations").getDeletionProtection());

        // add returns the id the item gave.
        assertEquals("cat", client.invoke("add", new Object[] {struct("id", "cat", "text", "The cat sleeps on the warm sofa.")}, null));
        // addAll accepts a Java array as its one argument, as well as the List used in
        // PineconeExample. It returns the ids in input order.
        assertEquals(List.of("stocks", "rain"), client.invoke("addAll", new Object[] {new Object[] {
                struct("id", "stocks", "text", "Stock markets fell sharply on Monday."),
                struct("id", "rain", "text", "Heavy rain is expected tomorrow.")}}, null));
        // Only the first id is checked: the nearest match for each question is the text on the
        // same subject.
        assertEquals("cat", searchIds(client, "Where does the cat sleep?").get(0));
        assertEquals("rain", searchIds(client, "What is the weather forecast?").get(0));

        client.invoke("delete", new Object[] {"cat"}, null);
        // After delete, cat no longer appears even among the top three.
        assertFalse(searchIds(client, "Where does the cat sleep?").contains("cat"));
        client.invoke("deleteAll", new Object[] {List.of("stocks", "rain")}, null);
        // With all three items gone, search gives an empty list rather than an error.
        assertTrue(searchIds(client, "Where does the cat sleep?").isEmpty());

        PineconeConfiguration configuration = (PineconeConfiguration) client.invoke("getConfiguration", null, null);
        assertEquals("operations", configuration.getIndexName());
        // This succeeds because deletion protection is disabled on this index; compare the
        // protected index below.
        client.invoke("deleteCollection", null, null);
        assertThrows(PineconeNotFoundException.class, () -> describe("operations"));
    }

    @Test
    void anExistingIndexIsCheckedAgainstTheConfiguration() {
        // The first call creates "existing" with dimension 384 and protection enabled.
        client(serverless("existing", 384, "us-east-1", "enabled"));

        // A configuration for the same name with another dimension is refused with
        // DimensionMismatchException. Another region is refused with
        // FieldValidationFailedException.
        assertThrows(DimensionMismatchException.class, () -> client(serverless("existing", 768, "us-east-1", "enabled")));
        assertThrows(FieldValidationFailedException.class, () -> client(serverless("existing", 384, "eu-west-1", "enabled")));
        // A different deletionProtection is not refused; the server's setting is changed to follow
        // the new configuration.
        client(serverless("existing", 384, "us-east-1", "disabled"));
        assertEquals(DeletionProtection.DISABLED, describe("existing").getDeletionProtection());
    }

    @Test
    void refusedCallsComeBackAsVectorStoreExceptions() {
        Struct wrongKey = serverless("refused", 384, "us-east-1", "enabled");
        wrongKey.put("apiKey", "wrong-key");
        // The message is the server's own text, carried through the VectorStoreException.
        assertEquals("Invalid API Key", assertThrows(VectorStoreException.class, () -> client(wrongKey)).getMessage());

        PineconeVectorStoreClient client = client(serverless("protected", 384, "us-east-1", "enabled"));
        // Deleting a protected index is refused as a VectorStoreException, and the describe below
        // shows the index still exists.
        assertThrows(VectorStoreException.class, () -> client.invoke("deleteCollection", null, null));
        assertEquals("protected", describe("protected").getName());
        // A method name the client does not have throws UnsupportedBaseTypeException rather than a
        // VectorStoreException.
        assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> client.invoke("upsert", null, null));
    }

    @Test
    void classifyMapsGrpcCodesAndSocketErrors() {
        assertSame(ServiceErrorResult.SERVER_UNAVAILABLE, PineconeVectorStoreClient.classify(Status.UNAVAILABLE.asRuntimeException()));
        assertSame(ServiceErrorResult.AUTH_FAILURE, PineconeVectorStoreClient.classify(Status.PERMISSION_DENIED.asRuntimeException()));
        // UNAUTHENTICATED does not map to AUTH_FAILURE, as PERMISSION_DENIED does; it gives a
        // direct message that the index was not found.
        assertEquals("The Pinecone index was not found.",
                PineconeVectorStoreClient.classify(Status.UNAUTHENTICATED.asRuntimeException()).getMessage());
        assertSame(ServiceErrorResult.TIMEOUT, PineconeVectorStoreClient.classify(Status.DEADLINE_EXCEEDED.asRuntimeException()));
        assertSame(ServiceErrorResult.RATE_LIMITED, PineconeVectorStoreClient.classify(Status.RESOURCE_EXHAUSTED.asRuntimeException()));
        // INVALID_ARGUMENT keeps the gRPC status description as the detail text.
        assertEquals("dimension 3 does not match", PineconeVectorStoreClient.classify(
                Status.INVALID_ARGUMENT.withDescription("dimension 3 does not match").asRuntimeException()).getDetail());
        // A failure with no gRPC status and no socket cause gives UNKNOWN, which is not
        // classified. BaseVectorStoreClient.call then uses the exception's own message.
        assertSame(ServiceErrorResult.UNKNOWN, PineconeVectorStoreClient.classify(new IllegalStateException()));

        // The ConnectException is found through the cause chain, not only at the top level.
        assertSame(ServiceErrorResult.SERVER_UNAVAILABLE, PineconeVectorStoreClient.classify(
                new RuntimeException(new ConnectException("refused"))));
        // UnknownHostException counts as the server being unavailable, and SocketTimeoutException
        // as a timeout.
        assertSame(ServiceErrorResult.SERVER_UNAVAILABLE, PineconeVectorStoreClient.classify(new UnknownHostException()));
        assertSame(ServiceErrorResult.TIMEOUT, PineconeVectorStoreClient.classify(new SocketTimeoutException()));
    }
}
