// Stand-in for the host's FieldTypecastUtil: turns struct values into field types, null staying null.
package coldfusion.cloud.util;

import java.math.BigDecimal;
import java.util.Map;

public enum FieldTypecastUtil {
    INSTANCE;

    public String getStringProperty(Object value) {
        return value == null ? null : value.toString();
    }

    public Integer getIntegerProperty(Object value) {
        return value == null ? null : new BigDecimal(value.toString()).intValueExact();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getMapProperty(Object value) {
        return (Map<String, Object>) value;
    }
}
