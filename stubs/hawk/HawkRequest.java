/*
 * Stand-in for the Hawk HTTP-authentication client library the app signs its portal requests with
 * (not served by any registry). Only what the app calls. It computes the real Hawk 1 header MAC:
 * HMAC over "hawk.1.header\n<ts>\n<nonce>\n<METHOD>\n<resource>\n<host>\n<port>\n<hash>\n<ext>\n",
 * Base64-encoded. The request is given its host without a port, so the default https port 443 is
 * signed, as the library does.
 */
package hawk;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HawkRequest {
    public static final int DEFAULT_PORT = 443;

    private final Builder builder;

    private HawkRequest(Builder builder) {
        this.builder = builder;
    }

    public static Builder create(String method, String path, String host) {
        return new Builder(method, path, host);
    }

    /** The Authorization header for this request. */
    public Header header() {
        Builder b = builder;
        String mac = mac(b.algorithm, b.key, b.timestamp, b.nonce, b.method, b.path, b.host, DEFAULT_PORT, b.ext);
        StringBuilder s = new StringBuilder("Hawk id=\"").append(b.id)
                .append("\", ts=\"").append(b.timestamp)
                .append("\", nonce=\"").append(b.nonce).append('"');
        if (b.ext != null) {
            s.append(", ext=\"").append(b.ext).append('"');
        }
        s.append(", mac=\"").append(mac).append('"');
        return new Header(s.toString());
    }

    /** The Hawk 1 header MAC of one request. */
    public static String mac(HawkAlgorithm algorithm, String key, long timestamp, String nonce, String method,
                             String resource, String host, int port, String ext) {
        String normalized = "hawk.1.header\n" + timestamp + "\n" + nonce + "\n" + method.toUpperCase() + "\n"
                + resource + "\n" + host.toLowerCase() + "\n" + port + "\n\n" + (ext == null ? "" : ext) + "\n";
        try {
            Mac mac = Mac.getInstance(algorithm.macName);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm.macName));
            return Base64.getEncoder().encodeToString(mac.doFinal(normalized.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {
        private final String method, path, host;
        private String id, key, nonce, ext;
        private HawkAlgorithm algorithm = HawkAlgorithm.SHA_256;
        private long timestamp;

        private Builder(String method, String path, String host) {
            this.method = method;
            this.path = path == null || path.isEmpty() ? "/" : path;
            this.host = host;
        }

        public Builder credentials(String id, String key, HawkAlgorithm algorithm) {
            this.id = id;
            this.key = key;
            this.algorithm = algorithm;
            return this;
        }

        public Builder timestamp(long seconds, String nonce) {
            this.timestamp = seconds;
            this.nonce = nonce;
            return this;
        }

        public Builder ext(String ext) {
            this.ext = ext;
            return this;
        }

        public HawkRequest build() {
            if (id == null || key == null || nonce == null) {
                throw new IllegalStateException("Hawk request needs credentials and a timestamp");
            }
            return new HawkRequest(this);
        }
    }

    /** An Authorization header value; toString() gives the text. */
    public static final class Header {
        private final String value;

        Header(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
