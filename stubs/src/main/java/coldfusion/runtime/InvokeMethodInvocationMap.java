// Stand-in for the host's InvokeMethodInvocationMap: method name to its MethodInvoker.
package coldfusion.runtime;

import java.util.HashMap;

public class InvokeMethodInvocationMap<T> extends HashMap<String, MethodInvoker<T>> {
}
