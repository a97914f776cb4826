/*
 * Connects the vector-store layer to Pinecone. The configuration supplies two things: the
 * LangChain4j embedding store used for data operations, and a Pinecone client used only to drop
 * the whole index. Failures become ServiceErrorResult values by searching the exception's cause
 * chain in a fixed priority order, and gRPC status codes get their own mapping. Script-side calls
 * go through invoke, which looks up the method name in a static table built once at class load and
 * then picks an overload by argument count.
 */
package coldfusion.vectorstore.pinecone;

import coldfusion.ai.common.ServiceErrorResult;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.GenerateCFInvoke;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.InvokeMethodInvocationMap;
import coldfusion.runtime.MethodInvoker;
import coldfusion.util.RB;
import coldfusion.vectorstore.common.BaseVectorStoreClient;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingStore;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.pinecone.clients.Pinecone;
import io.pinecone.exceptions.PineconeAuthorizationException;
import io.pinecone.exceptions.PineconeException;
import io.pinecone.exceptions.PineconeNotFoundException;

import jakarta.servlet.jsp.PageContext;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * The dispatch table below includes methods such as add, addAll and search, which this class
 * inherits rather than declares, so every name in the table must exist on the base type.
 */
@GenerateCFInvoke(includeInherited = true, sourceRoots = "../../../../vectorstore-common/src/main/java")
public class PineconeVectorStoreClient extends BaseVectorStoreClient implements Invokable {
    
    public PineconeVectorStoreClient(VectorStoreConfiguration configuration) {
        // All client logging goes to the server log; the logger used below is inherited, not
        // declared here.
        super(CFLogs.SERVER_LOG, configuration);
        
        logger.info("PineconeVectorStoreClient initialized with LangChain4j PineconeEmbeddingStore");
    }

    @Override
    protected EmbeddingStore<TextSegment> createClient(VectorStoreConfiguration configuration) {
        // The cast assumes the provider built a PineconeConfiguration; any other configuration
        // type fails here with a ClassCastException.
        PineconeConfiguration pineconeConfiguration = (PineconeConfiguration) configuration;
        return pineconeConfiguration.getEmbeddingStore();
    }

    @Override
    protected void doDeleteCollection() {
        // Reads the inherited configuration field, so it relies on the same PineconeConfiguration
        // that createClient received.
        PineconeConfiguration config = (PineconeConfiguration) configuration;
        Pinecone pineconeClient = config.getPineconeClient();
        
        // A missing client fails fast with a localized message instead of a NullPointerException
        // inside deleteIndex.
        if (pineconeClient == null) {
            throw new IllegalStateException(
                RB.getString(BaseVectorStoreClient.class, "CLIENT_NOT_INITIALIZED", "Pinecone"));
        }
        
        // Removes the entire index named in the configuration, not just its vectors.
        pineconeClient.deleteIndex(config.getIndexName());
    }

    @Override
    protected ServiceErrorResult classifyException(Exception ex) {
        // Delegates to the static classifier so that the same mapping can be used without an
        // instance.
        return classify(ex);
    }

    /**
     * Each lookup runs only if every earlier one found nothing, so the first match in this order
     * wins. For example, an exception wrapping both a PineconeNotFoundException and a
     * SocketException is reported as index-not-found. Socket, DNS and timeout causes map to shared
     * constants, and an exception with no recognised cause yields UNKNOWN.
     */
    static ServiceErrorResult classify(Exception ex) {
        return ServiceErrorResult.findCause(ex, PineconeNotFoundException.class)
                .map(nf -> new ServiceErrorResult(true,
                        RB.getString(PineconeVectorStoreClient.class, "INDEX_NOT_FOUND_MESSAGE"),
                        RB.getString(PineconeVectorStoreClient.class, "INDEX_NOT_FOUND_DETAIL"),
                        true))
                .or(() -> ServiceErrorResult.findCause(ex, PineconeAuthorizationException.class)
                        .map(ae -> pineconeResult(true, ae)))
                .or(() -> ServiceErrorResult.findCause(ex, PineconeException.class)
                        .map(pe -> pineconeResult(false, pe)))
                .or(() -> ServiceErrorResult.findCause(ex, StatusRuntimeException.class)
                        .map(PineconeVectorStoreClient::classifyGrpcStatus))
                .or(() -> ServiceErrorResult.findCause(ex, SocketException.class)
                        .map(se -> ServiceErrorResult.SERVER_UNAVAILABLE))
                .or(() -> ServiceErrorResult.findCause(ex, UnknownHostException.class)
                        .map(uh -> ServiceErrorResult.SERVER_UNAVAILABLE))
                .or(() -> ServiceErrorResult.findCause(ex, SocketTimeoutException.class)
                        .map(st -> ServiceErrorResult.TIMEOUT))
                .orElse(ServiceErrorResult.UNKNOWN);
    }

    private static ServiceErrorResult classifyGrpcStatus(StatusRuntimeException sre) {
        // Only the status code chooses among the fixed results; the description is used only for
        // codes not listed here.
        Status.Code code = sre.getStatus().getCode();
        if (code == Status.Code.UNAVAILABLE) {
            return ServiceErrorResult.SERVER_UNAVAILABLE;
        }
        if (code == Status.Code.PERMISSION_DENIED) {
            return ServiceErrorResult.AUTH_FAILURE;
        }
        // NOT_FOUND and UNAUTHENTICATED both produce the same index-not-found result, built from
        // the same message keys as the PineconeNotFoundException branch in classify.
        if (code == Status.Code.NOT_FOUND || code == Status.Code.UNAUTHENTICATED) {
            return new ServiceErrorResult(true,
                    RB.getString(PineconeVectorStoreClient.class, "INDEX_NOT_FOUND_MESSAGE"),
                    RB.getString(PineconeVectorStoreClient.class, "INDEX_NOT_FOUND_DETAIL"),
                    true);
        }
        if (code == Status.Code.DEADLINE_EXCEEDED) {
            return ServiceErrorResult.TIMEOUT;
        }
        if (code == Status.Code.RESOURCE_EXHAUSTED) {
            return ServiceErrorResult.RATE_LIMITED;
        }
        // For an unlisted code such as INTERNAL, the status description is preferred, and the
        // exception's own message is the fallback.
        String msg = sre.getStatus().getDescription();
        if (msg == null) {
            msg = sre.getMessage();
        }
        if (msg == null) {
            return ServiceErrorResult.UNKNOWN;
        }
        // The same text is passed as both message and detail, and the first flag is false, unlike
        // the auth and not-found paths.
        return new ServiceErrorResult(false, msg, msg, true);
    }

    private static ServiceErrorResult pineconeResult(boolean evict, PineconeException pe) {
        // A null message is checked first so that extractJsonMessage never receives null.
        if (pe.getMessage() == null) {
            return ServiceErrorResult.UNKNOWN;
        }
        // Pinecone error messages may carry a JSON body; the extracted text is again used as both
        // message and detail.
        String msg = ServiceErrorResult.extractJsonMessage(pe.getMessage());
        return new ServiceErrorResult(evict, msg, msg, true);
    }

    public Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable {
        MethodInvoker<PineconeVectorStoreClient> methodInvoker = __invokeMethodInvocationMap.get(methodName);
        // A name missing from the table is reported as an unsupported method on this object.
        if (methodInvoker == null) {
            throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
        }
        logger.debug("pinecone service method " + methodName + " invoked and started excecution... ");
        long startTime = System.currentTimeMillis();
        // If the invoker throws, the exception propagates and the finished log line below is never
        // written.
        Object invokeObject = methodInvoker.invoke(this, args);
        long endTime = System.currentTimeMillis();
        // Wall-clock duration in milliseconds, for the debug log only.
        long timeElapsed = endTime - startTime;
        logger.debug("pinecone service method " + methodName + " finished execution successfully. Turn around time : " + timeElapsed + " milli secs");
        return invokeObject;
    }

    /**
     * Shared by all instances; it is filled once in the static block, and each entry receives the
     * target object and the raw argument array.
     */
    private static InvokeMethodInvocationMap<PineconeVectorStoreClient> __invokeMethodInvocationMap = new InvokeMethodInvocationMap<PineconeVectorStoreClient>();
    static {
        __invokeMethodInvocationMap.put("getConfiguration", (t, a) -> {
            PineconeVectorStoreClient obj = (PineconeVectorStoreClient) t;
            // A null argument array counts as zero arguments, so it matches only zero-argument
            // entries such as getConfiguration.
            int actualArgCount = a != null ? a.length : 0;
            switch (actualArgCount) {
                case 0: {
                    return obj.getConfiguration();
                }
                default: {
                    throw new CfJspPage.UnsupportedBaseTypeException("getConfiguration", obj);
                }
            }
        });
        __invokeMethodInvocationMap.put("add", (t, a) -> {
            PineconeVectorStoreClient obj = (PineconeVectorStoreClient) t;
            int actualArgCount = a != null ? a.length : 0;
            switch (actualArgCount) {
                case 1: {
                    // The single argument is converted to a Map before the call, so a value that
                    // cannot be cast fails in Cast rather than in add.
                    return obj.add(Cast._Map(a[0]));
                }
                default: {
                    throw new CfJspPage.UnsupportedBaseTypeException("add", obj);
                }
            }
        });
        __invokeMethodInvocationMap.put("addAll", (t, a) -> {
            PineconeVectorStoreClient obj = (PineconeVectorStoreClient) t;
            int actualArgCount = a != null ? a.length : 0;
            switch (actualArgCount) {
                case 1: {
                    // Expects exactly one argument, converted to a List; two or more arguments
                    // fall through to the default branch.
                    return obj.addAll(Cast._List(a[0]));
                }
                default: {
                    throw new CfJspPage.UnsupportedBaseTypeException("addAll", obj);
                }
            }
        });
        __invokeMethodInvocationMap.put("delete", (t, a) -> {
            PineconeVectorStoreClient obj = (PineconeVectorStoreClient) t;
            int actualArgCount = a != null ? a.length : 0;
            switch (actualArgCount) {
                case 1: {
                    obj.delete(Cast._String(a[0]));
                    // delete returns nothing, so null is handed back to the caller.
                    return null;
                }
                default: {
                    throw new CfJspPage.UnsupportedBaseTypeException("delete", obj);
                }
            }
        });
        __invokeMethodInvocationMap.put("deleteAll", (t, a) -> {
            PineconeVectorStoreClient obj = (PineconeVectorStoreClient) t;
            int actualArgCount = a != null ? a.length : 0;
            switch (actualArgCount) {
                case 1: {
                    // The argument is passed through without conversion, leaving deleteAll to
                    // interpret its type.
                    obj.deleteAll(a[0]);
                    return null;
                }
                default: {
                    throw new CfJspPage.UnsupportedBaseTypeException("deleteAll", obj);
                }
            }
        });
        __invokeMethodInvocationMap.put("search", (t, a) -> {
            PineconeVectorStoreClient obj = (PineconeVectorStoreClient) t;
            int actualArgCount = a != null ? a.length : 0;
            switch (actualArgCount) {
                case 1: {
                    return obj.search(Cast._Map(a[0]));
                }
                default: {
                    throw new CfJspPage.UnsupportedBaseTypeException("search", obj);
                }
            }
        });
        __invokeMethodInvocationMap.put("deleteCollection", (t, a) -> {
            PineconeVectorStoreClient obj = (PineconeVectorStoreClient) t;
            int actualArgCount = a != null ? a.length : 0;
            switch (actualArgCount) {
                case 0: {
                    // Takes no arguments; the inherited deleteCollection presumably reaches
                    // doDeleteCollection, which drops the index.
                    obj.deleteCollection();
                    return null;
                }
                default: {
                    throw new CfJspPage.UnsupportedBaseTypeException("deleteCollection", obj);
                }
            }
        });
    }
}
