/*
 * Reads the status, headers and body of an HttpURLConnection whose request has already been
 * written. Success means status 200 exactly. getContent picks the error stream or the normal
 * stream to match. The body is read once and cached as a string, and getValueOrThrowNetException
 * either extracts a JSON value from it or throws a KPException parsed from its "msg" field.
 */
package cn.sybedor.android.sdk.net;

import cn.sybedor.client.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class KPResponse {

    private HttpURLConnection conn;

    /**
     * The body is cached here after the first read. Later calls return the cached string, because
     * the stream cannot be read twice.
     */
    private String contentString;

    public KPResponse(HttpURLConnection conn) {
        this.conn = conn;
    }

    public int getContentLength() {
        return this.conn.getContentLength();
    }

    public int getResponseCode() {
        try {
            return this.conn.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException is reported as status 500, so isSuccess returns false and the error
            // stream is chosen.
            return HttpURLConnection.HTTP_INTERNAL_ERROR;
        }
    }

    public String getResponseProperty(String key) {
        return this.conn.getHeaderField(key);
    }

    public boolean isSuccess() {
        if (this.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return true;
        }

        return false;

    }

    public InputStream getContent() {
        try {
            if (!this.isSuccess()) {
                return new BufferedInputStream(this.conn.getErrorStream());
            } else {
                return new BufferedInputStream(this.conn.getInputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getContentString() {
        if (this.contentString == null) {
            this.contentString = StringUtil.getStringFromStream(this.getContent());
        }

        return this.contentString;
    }

    public String getValueOrThrowNetException(String key) {
        if (this.isSuccess()) {
            return StringUtil.getStringFromJson(key, this.getContentString());
        }

        // On any non-200 status this throws, and it never returns null for that case.
        throw KPException.parse(StringUtil.getStringFromJson("msg", this.getContentString()));

    }

}
