/*
 * Runs the plug-in from a main method, with no test framework. It prints the search matches for a
 * question, nearest first, with their scores. The order of calls matters: the provider is only
 * found in the VectorStoreService once activator.start has run. getConfiguration must turn the
 * struct into a configuration before getServiceClient can build a client. The activator is stopped
 * before the framework, so the provider is withdrawn while the bundle context is still valid.
 */
package coldfusion.vectorstore.pinecone;

import static coldfusion.vectorstore.pinecone.PineconeVectorStoreClientProviderTest.struct;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.VectorStoreSpi;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Constants;

/**
 * Plays the host's part against the Pinecone stand-in: starts the bundle, then calls a client's
 * operations through invoke as page code would.
 */
public class PineconeExample {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Throwable {
        Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString()));
        felix.start();
        BundleActivator activator = new BundleActivator();
        activator.start(felix.getBundleContext());

        VectorStoreSpi provider = ServiceFactory.getVectorStoreService(false).getServiceProvider(VectorStoreProvider.PINECONE);
        Struct config = struct("apiKey", "example-key", "index", "example", "embeddingModel", new Struct(), "serverless",
                struct("dimension", 384, "cloud", "aws", "region", "us-east-1", "deletionProtection", "disabled"));
        // getConfiguration validates the struct and throws FieldValidationFailedException on a bad
        // field. The client is used only as an Invokable, so each operation is chosen by its name
        // as a string.
        Invokable client = (Invokable) provider.getServiceClient(provider.getConfiguration(config));

        // The args array holds one element, the list of items; each item needs text, and here each
        // also carries its own id.
        client.invoke("addAll", new Object[] {List.of(
                struct("id", "cat", "text", "The cat sleeps on the warm sofa."),
                struct("id", "stocks", "text", "Stock markets fell sharply on Monday."),
                struct("id", "rain", "text", "Heavy rain is expected tomorrow."))}, null);
        String question = "Where does the cat sleep?";
        System.out.println("Matches for \"" + question + "\", nearest first:");
        // Each match is a map with id, score, text and metadata; score is a Double, printed here
        // to three decimals.
        for (Map<String, Object> match : (List<Map<String, Object>>) client.invoke("search", new Object[] {struct("text", question)}, null)) {
            System.out.printf("  %.3f  %s%n", match.get("score"), match.get("text"));
        }
        client.invoke("delete", new Object[] {"stocks"}, null);
        // deleteCollection takes no arguments, so args is null; it removes the whole index, not
        // just its items.
        client.invoke("deleteCollection", null, null);

        activator.stop(felix.getBundleContext());
        felix.stop();
        felix.waitForStop(0);
    }
}
