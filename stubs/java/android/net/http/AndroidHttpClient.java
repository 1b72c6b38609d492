// Stand-in for android.net.http.AndroidHttpClient (gone from the platform with the legacy Apache HTTP classes): only getUngzippedContent.
package android.net.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class AndroidHttpClient {

    private AndroidHttpClient() {
    }

    /**
     * The entity's content, gunzipped when its Content-Encoding is gzip.
     */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream responseStream = entity.getContent();
        Header header = entity.getContentEncoding();
        if (header != null && header.getValue() != null && header.getValue().trim().equalsIgnoreCase("gzip"))
            responseStream = new GZIPInputStream(responseStream);

        return responseStream;
    }
}
