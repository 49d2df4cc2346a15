package emailapp.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import emailapp.message.SyncMessageBuilder;

/**
 * One HTTP exchange of a sync message: posts the builder's SyncML to its url with MIDP's
 * HttpConnection and keeps what came back (status, headers, body). SyncResponse reads the SyncML
 * of the reply.
 */
public class SyncRequest {
    /** Transport code: no connection could be made or the exchange broke off. */
    public static final int NO_CONNECTION = 200201;
    /** Transport code: the server answered with an HTTP status outside 2xx. */
    public static final int HTTP_FAILURE = 2002;
    protected int httpStatus;
    protected String headers = "";
    protected String body = "";

    /**
     * Returns 0 when a 2xx reply was read, otherwise a transport code (2000 and above). A broken
     * exchange is tried again up to the builder's maxRetries times.
     */
    public int execute(SyncMessageBuilder builder) {
        // An IOException is retried, so there are at most maxRetries + 1 posts; maxRetries 0 means
        // a single try. A non-2xx status is returned at once without a retry.
        for (int attempt = 0;; attempt++) {
            try {
                this.post(builder);
                return this.httpStatus >= 200 && this.httpStatus < 300 ? 0 : HTTP_FAILURE;
            } catch (IOException e) {
                if (attempt >= builder.maxRetries) {
                    return NO_CONNECTION;
                }
            } catch (SecurityException e) {
                return NO_CONNECTION;
            }
        }
    }

    private void post(SyncMessageBuilder builder) throws IOException {
        // toXml runs on each attempt, so every retry carries the current credentials and session
        // path. Content-Length below counts these UTF-8 bytes, not characters.
        byte[] message = builder.toXml().getBytes("UTF-8");
        // true asks the connection to report timeouts as exceptions, which the retry loop then
        // handles.
        HttpConnection connection = (HttpConnection) Connector.open(builder.url, Connector.READ_WRITE, true);
        try {
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", builder.contentType);
            connection.setRequestProperty("Content-Length", String.valueOf(message.length));
            connection.setRequestProperty("Connection", builder.keepAlive ? "keep-alive" : "close");
            if (builder.cookie != null) {
                connection.setRequestProperty("Cookie", builder.cookie);
            }
            Vector extra = builder.getHeaders();
            for (int i = 0; i < extra.size(); i++) {
                String[] header = (String[]) extra.elementAt(i);
                connection.setRequestProperty(header[0], header[1]);
            }
            OutputStream out = connection.openOutputStream();
            out.write(message);
            out.close();
            this.httpStatus = connection.getResponseCode();
            StringBuffer text = new StringBuffer();
            String value;
            // Header fields are read by index until one is null. A field without a key, such as
            // the status line on some devices, is skipped.
            for (int i = 0; (value = connection.getHeaderField(i)) != null; i++) {
                String key = connection.getHeaderFieldKey(i);
                if (key != null) {
                    text.append(key).append(": ").append(value).append('\n');
                }
            }
            this.headers = text.toString();
            // The body is read only for 2xx replies; otherwise body keeps its earlier value, "" on
            // a fresh instance.
            if (this.httpStatus < 200 || this.httpStatus >= 300) {
                return;
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                received.write(buffer, 0, count);
            }
            in.close();
            this.body = new String(received.toByteArray(), "UTF-8");
        } finally {
            // Runs on success, early return and exception alike, so a failed attempt does not
            // leave its connection open.
            connection.close();
        }
    }
}
