// Stand-in for the host's FelixUtil: publishes and withdraws a bundle's OSGi service.
package coldfusion.server.felix;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FelixUtil {

    public static ServiceRegistration<?> startBundle(BundleContext context, String name, String className,
                                                     Object service, Dictionary<String, ?> properties) {
        return context.registerService(className, service, properties);
    }

    public static void stopBundle(String name, BundleContext context, ServiceRegistration<?> registration) {
        if (registration != null) {
            registration.unregister();
        }
    }
}
