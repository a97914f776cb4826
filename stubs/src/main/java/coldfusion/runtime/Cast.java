// Stand-in for the host's Cast: turns page values into the types a method takes.
package coldfusion.runtime;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Cast {

    public static Map _Map(Object value) {
        return (Map) value;
    }

    public static List _List(Object value) {
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : (List) value;
    }

    public static String _String(Object value) {
        return value == null ? null : value.toString();
    }
}
