// Stand-in for the host's RB: texts from RB.properties in a class's package.
package coldfusion.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class RB {

    public static String getString(Class<?> owner, String key, Object... args) {
        ResourceBundle bundle = ResourceBundle.getBundle(owner.getPackageName() + ".RB",
                java.util.Locale.ROOT, owner.getClassLoader());
        return MessageFormat.format(bundle.getString(key), args);
    }
}
