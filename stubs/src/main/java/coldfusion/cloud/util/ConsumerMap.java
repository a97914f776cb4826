// Stand-in for the host's ConsumerMap: field name to its ConsumerValidator.
package coldfusion.cloud.util;

import java.util.LinkedHashMap;

public class ConsumerMap<T> extends LinkedHashMap<String, ConsumerValidator<T>> {
}
