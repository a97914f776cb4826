// Stand-in for the host's Invokable: an object whose methods page code calls by name.
package coldfusion.runtime;

import jakarta.servlet.jsp.PageContext;

public interface Invokable {

    Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable;
}
