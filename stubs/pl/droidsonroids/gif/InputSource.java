// Stand-in for android-gif-drawable's InputSource (its decoder is native and does not load here): where the GIF's bytes come from.
package pl.droidsonroids.gif;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Supplies GIF bytes: UriSource copies the whole content stream into memory, throwing
 * FileNotFoundException when the resolver opens none.
 */
public abstract class InputSource {

    abstract byte[] readBytes() throws IOException;

    public static class UriSource extends InputSource {
        private final ContentResolver contentResolver;
        private final Uri uri;

        public UriSource(ContentResolver contentResolver, Uri uri) {
            this.contentResolver = contentResolver;
            this.uri = uri;
        }

        @Override
        byte[] readBytes() throws IOException {
            InputStream in = contentResolver.openInputStream(uri);
            if (in == null) {
                throw new FileNotFoundException("Cannot open " + uri);
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int len; (len = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, len);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        }
    }
}
