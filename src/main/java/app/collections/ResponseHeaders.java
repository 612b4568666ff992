package app.collections;

import java.util.Collections;
import java.util.Map;

/**
 * Header maps handed to WebResourceResponse.
 */
public final class ResponseHeaders {
    /**
     * The headers of a plain 404 from MainActivity.notFoundResponse: it adds none of its own.
     */
    public static final Map DEFAULT = Collections.emptyMap();
}
