// Stand-in for Pinecone's service, which can't be had here: the control plane over HTTPS and one
// gRPC data plane per index, keeping every index and vector in memory.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.pinecone.proto.DeleteRequest;
import io.pinecone.proto.DeleteResponse;
import io.pinecone.proto.QueryRequest;
import io.pinecone.proto.QueryResponse;
import io.pinecone.proto.ScoredVector;
import io.pinecone.proto.UpsertRequest;
import io.pinecone.proto.UpsertResponse;
import io.pinecone.proto.Vector;
import io.pinecone.proto.VectorServiceGrpc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.openapitools.db_control.client.JSON;
import org.openapitools.db_control.client.model.ConfigureIndexRequest;
import org.openapitools.db_control.client.model.DeletionProtection;
import org.openapitools.db_control.client.model.IndexList;
import org.openapitools.db_control.client.model.IndexModel;

public class PineconeStandIn {

    private final String apiKey;
    private final KeyManagerFactory keys;
    private final SslContext grpcSsl;
    private final Map<String, Index> indexes = new ConcurrentHashMap<>();

    /**
     * Arguments: the one API key it accepts, the PKCS12 keystore and its password.
     */
    public static void main(String[] args) throws Exception {
        new PineconeStandIn(args[0], args[1], args[2]).start(443);
    }

    public PineconeStandIn(String apiKey, String keyStore, String password) throws Exception {
        this.apiKey = apiKey;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, password.toCharArray());
        }
        keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        grpcSsl = GrpcSslContexts.configure(SslContextBuilder.forServer(keys)).build();
        // The models' JSON mapping is set up by its first instance, which a client would make.
        new JSON();
    }

    public void start(int port) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/indexes", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("Api-Key"))) {
                error(exchange, 401, "UNAUTHENTICATED", "Invalid API Key");
                return;
            }
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (path.length == 2 && method.equals("GET")) {
                List<IndexModel> models = indexes.values().stream().map(index -> index.model).collect(Collectors.toList());
                reply(exchange, 200, new IndexList().indexes(models).toJson());
                return;
            }
            if (path.length == 2 && method.equals("POST")) {
                create(exchange, JsonParser.parseString(body).getAsJsonObject());
                return;
            }
            Index index = path.length == 3 ? indexes.get(path[2]) : null;
            if (index == null) {
                error(exchange, 404, "NOT_FOUND", "Resource " + (path.length == 3 ? path[2] : "") + " not found");
            } else if (method.equals("GET")) {
                reply(exchange, 200, index.model.toJson());
            } else if (method.equals("PATCH")) {
                // Only deletion protection is taken from the configure request and every other
                // field is ignored, unlike Pinecone, which also applies the other settings the
                // request carries.
                DeletionProtection protection = ConfigureIndexRequest.fromJson(body).getDeletionProtection();
                if (protection != null) {
                    index.model.setDeletionProtection(protection);
                }
                reply(exchange, 200, index.model.toJson());
            } else if (method.equals("DELETE")) {
                if (index.model.getDeletionProtection() == DeletionProtection.ENABLED) {
                    error(exchange, 403, "FORBIDDEN", "Deletion protection is enabled for this index. "
                            + "Disable deletion protection before retrying.");
                    return;
                }
                indexes.remove(path[2]);
                index.server.shutdownNow();
                exchange.sendResponseHeaders(202, -1);
            } else {
                error(exchange, 405, "INVALID_ARGUMENT", "Method " + method + " is not allowed");
            }
        }
    }

    /**
     * The request's fields become the index model, with a host and a ready status added.
     */
    private synchronized void create(HttpExchange exchange, JsonObject request) throws IOException {
        if (indexes.containsKey(request.get("name").getAsString())) {
            error(exchange, 409, "ALREADY_EXISTS", "Resource already exists");
            return;
        }
        request.addProperty("host", "");
        request.add("status", JsonParser.parseString("{\"ready\":true,\"state\":\"Ready\"}"));
        IndexModel model = IndexModel.fromJson(request.toString());
        if (model.getDeletionProtection() == null) {
            model.setDeletionProtection(DeletionProtection.DISABLED);
        }
        indexes.put(model.getName(), new Index(model));
        reply(exchange, 201, model.toJson());
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        reply(exchange, status, String.format("{\"error\":{\"code\":\"%s\",\"message\":\"%s\"},\"status\":%d}", code, message, status));
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * One index: its model as the control plane reports it, and its data plane on a free port.
     */
    private final class Index extends VectorServiceGrpc.VectorServiceImplBase {

        private final IndexModel model;
        private final Server server;
        private final Map<String, Map<String, Vector>> namespaces = new ConcurrentHashMap<>();

        Index(IndexModel model) throws IOException {
            this.model = model;
            server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
                    .sslContext(grpcSsl).addService(this).build().start();
            // The host is this process's loopback gRPC port, not a Pinecone host name.
            model.host("localhost:" + server.getPort());
        }

        private Map<String, Vector> namespace(String name) {
            return namespaces.computeIfAbsent(name, key -> new ConcurrentHashMap<>());
        }

        /**
         * Refuses a vector whose dimension is not the index's, as Pinecone does.
         */
        private boolean refused(int dimension, StreamObserver<?> observer) {
            if (dimension == model.getDimension()) {
                return false;
            }
            observer.onError(Status.INVALID_ARGUMENT.withDescription("Vector dimension " + dimension
                    + " does not match the dimension of the index " + model.getDimension()).asRuntimeException());
            return true;
        }

        @Override
        public void upsert(UpsertRequest request, StreamObserver<UpsertResponse> observer) {
            for (Vector vector : request.getVectorsList()) {
                if (refused(vector.getValuesCount(), observer)) {
                    return;
                }
            }
            request.getVectorsList().forEach(vector -> namespace(request.getNamespace()).put(vector.getId(), vector));
            observer.onNext(UpsertResponse.newBuilder().setUpsertedCount(request.getVectorsCount()).build());
            observer.onCompleted();
        }

        @Override
        public void query(QueryRequest request, StreamObserver<QueryResponse> observer) {
            // Only a query by vector is served: a query by id carries no values, so its dimension
            // of zero is refused as a mismatch, and any metadata filter is ignored, while Pinecone
            // supports both.
            if (refused(request.getVectorCount(), observer)) {
                return;
            }
            List<ScoredVector> matches = new ArrayList<>();
            for (Vector vector : namespace(request.getNamespace()).values()) {
                // Every match is scored by cosine similarity, whatever metric the index model
                // names, unlike Pinecone, where euclidean and dotproduct indexes score by their
                // own metric.
                ScoredVector.Builder match = ScoredVector.newBuilder().setId(vector.getId())
                        .setScore(cosine(request.getVectorList(), vector.getValuesList()));
                if (request.getIncludeValues()) {
                    match.addAllValues(vector.getValuesList());
                }
                if (request.getIncludeMetadata() && vector.hasMetadata()) {
                    match.setMetadata(vector.getMetadata());
                }
                matches.add(match.build());
            }
            matches.sort(Comparator.comparingDouble(ScoredVector::getScore).reversed());
            observer.onNext(QueryResponse.newBuilder().setNamespace(request.getNamespace())
                    .addAllMatches(matches.subList(0, Math.min(request.getTopK(), matches.size()))).build());
            observer.onCompleted();
        }

        @Override
        public void delete(DeleteRequest request, StreamObserver<DeleteResponse> observer) {
            if (request.getDeleteAll()) {
                namespaces.remove(request.getNamespace());
            } else {
                namespace(request.getNamespace()).keySet().removeAll(request.getIdsList());
            }
            observer.onNext(DeleteResponse.getDefaultInstance());
            observer.onCompleted();
        }

        private float cosine(List<Float> a, List<Float> b) {
            double dot = 0;
            double normA = 0;
            double normB = 0;
            for (int i = 0; i < a.size(); i++) {
                dot += a.get(i) * b.get(i);
                normA += a.get(i) * a.get(i);
                normB += b.get(i) * b.get(i);
            }
            return (float) (dot / Math.sqrt(normA * normB));
        }
    }
}
