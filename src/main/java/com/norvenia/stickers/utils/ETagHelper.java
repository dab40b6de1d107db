/*
 * Gets two kinds of fingerprint as strings: the ETag header a server reports for a URL, with its
 * quote marks removed, and a lowercase hex MD5 of a local file's bytes. Both methods catch
 * failures, print the stack trace and return null, so callers must treat null as an unknown value.
 * The file hash reuses one static MessageDigest and locks on it while hashing.
 */
package com.norvenia.stickers.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ETagHelper {

    public static String fetchETag(String url)
    {
        String header = null;
        HttpURLConnection connection = null;
        try
        {
            URL imgUrl = new URL(url);

            connection = (HttpURLConnection)imgUrl.openConnection();

            // getHeaderField connects implicitly. If the header is absent it returns null, replace
            // then throws, and the catch leaves header as null.
            header = connection.getHeaderField("ETag").replace("\"", "");

        } catch (Throwable t)
        {
            t.printStackTrace();
        } finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return header;
    }

    private static final MessageDigest md5Digest;

    static {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        }
        md5Digest = digest;
    }

    private static char[] hexDigits =
            {'0', '1', '2', '3', '4', '5', '6', '7',
                    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String computeMd5(File file)
    {
        String md5UrlEtag = null;
        InputStream is = null;
        try {
            // The digest keeps state between calls, so reset, every update and digest() must run
            // under one lock. Without the lock, concurrent hashes would mix their bytes.
            synchronized (md5Digest)
            {
                md5Digest.reset();
                is = new FileInputStream(file);

                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    md5Digest.update(buffer, 0, bytesRead);
                }

                byte[] messageDigest = md5Digest.digest();
                md5UrlEtag = toHex(messageDigest);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable ignored) {
                }
            }
        }

        return md5UrlEtag;
    }

    private static String toHex(byte[] value) {
        StringBuilder sb = new StringBuilder(32);
        for (byte b : value) {
            // The shift sign-extends negative bytes, so the 0x0f mask is needed. For example, byte
            // 0xA7 gives indices 10 and 7, which produce a7. A 16-byte MD5 gives 32 characters.
            sb.append(hexDigits[(b >> 4) & 0x0f]);
            sb.append(hexDigits[b & 0x0f]);
        }
        return sb.toString();
    }

}
