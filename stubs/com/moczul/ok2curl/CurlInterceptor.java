// Stand-in for ok2curl's CurlInterceptor (ok2curl is not served here): logs each OkHttp request as a curl command, then sends it on.
package com.moczul.ok2curl;

import com.moczul.ok2curl.logger.Loggable;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * Turns each OkHttp request into a curl command (method, headers, the body's Content-Type unless a
 * header already gives one, the body text with single quotes escaped, then the URL), logs it, then
 * sends the request on.
 */
public class CurlInterceptor implements Interceptor {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Loggable logger;

    public CurlInterceptor(Loggable logger) {
        this.logger = logger;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        logger.log(toCurl(request));
        return chain.proceed(request);
    }

    private static String toCurl(Request request) throws IOException {
        StringBuilder curl = new StringBuilder("curl");
        curl.append(" -X ").append(request.method());

        RequestBody body = request.body();
        Headers headers = request.headers();
        boolean hasContentType = false;
        for (int i = 0; i < headers.size(); i++) {
            if ("Content-Type".equalsIgnoreCase(headers.name(i))) {
                hasContentType = true;
            }
            curl.append(" -H \"").append(headers.name(i)).append(':').append(headers.value(i)).append('"');
        }

        if (body != null) {
            MediaType contentType = body.contentType();
            if (contentType != null && !hasContentType) {
                curl.append(" -H \"Content-Type:").append(contentType).append('"');
            }
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            Charset charset = contentType != null ? contentType.charset(UTF8) : UTF8;
            curl.append(" -d '").append(buffer.readString(charset).replace("'", "'\\''")).append('\'');
        }

        curl.append(" \"").append(request.url()).append('"');
        return curl.toString();
    }
}
