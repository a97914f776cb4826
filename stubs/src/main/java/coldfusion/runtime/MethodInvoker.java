// Stand-in for the host's MethodInvoker: calls one named method with the page's arguments.
package coldfusion.runtime;

public interface MethodInvoker<T> {

    Object invoke(T target, Object[] args) throws Throwable;
}
