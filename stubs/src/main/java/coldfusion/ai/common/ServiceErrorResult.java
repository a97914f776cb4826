// Stand-in for the host's ServiceErrorResult: how a failed call to a remote service is reported.
package coldfusion.ai.common;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ServiceErrorResult {

    public static final ServiceErrorResult SERVER_UNAVAILABLE = keyed(true, "SERVER_UNAVAILABLE");
    public static final ServiceErrorResult TIMEOUT = keyed(false, "TIMEOUT");
    public static final ServiceErrorResult AUTH_FAILURE = keyed(true, "AUTH_FAILURE");
    public static final ServiceErrorResult RATE_LIMITED = keyed(false, "RATE_LIMITED");
    public static final ServiceErrorResult UNKNOWN = new ServiceErrorResult(false, null, null, null, null, false);

    private static final Pattern JSON_MESSAGE = Pattern.compile("\"message\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /**
     * Whether the client that failed should be dropped rather than reused.
     */
    private final boolean evictClient;
    private final String message;
    private final String detail;
    private final String messageKey;
    private final String detailKey;
    private final boolean classified;

    public ServiceErrorResult(boolean evictClient, String message, String detail, boolean classified) {
        this(evictClient, message, detail, null, null, classified);
    }

    private static ServiceErrorResult keyed(boolean evictClient, String key) {
        return new ServiceErrorResult(evictClient, null, null, key + "_MESSAGE", key + "_DETAIL", true);
    }

    public boolean hasDirectMessage() {
        return message != null;
    }

    public static <T extends Throwable> Optional<T> findCause(Throwable ex, Class<T> type) {
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return Optional.of(type.cast(t));
            }
        }
        return Optional.empty();
    }

    /**
     * The "message" of a JSON error body, or the text as it is when it holds none.
     */
    public static String extractJsonMessage(String text) {
        Matcher m = JSON_MESSAGE.matcher(text);
        return m.find() ? m.group(1).replace("\\\"", "\"") : text;
    }
}
