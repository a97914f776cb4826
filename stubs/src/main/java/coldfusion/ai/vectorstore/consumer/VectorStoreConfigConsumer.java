// Stand-in for the host's VectorStoreConfigConsumer: the consumers of a vector store struct.
package coldfusion.ai.vectorstore.consumer;

import coldfusion.cloud.util.ConsumerMap;

public class VectorStoreConfigConsumer<T> extends ConsumerMap<T> {
}
