/*
 * Builds the XML body of an image processing request, plus small key=value; parameter strings.
 * buildProcessCall is the entry point: it puts the main method and an optional watermark into a
 * list. It then formats the language, the image elements, the result size and quality, and the
 * numbered methods into a fixed envelope. Image and method elements are numbered from 1 in the
 * order given.
 */
package com.norvenia.photo.opeapi;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.norvenia.photo.opeapi.methods.AnimationAvailableMethod;
import com.norvenia.photo.opeapi.methods.BaseMethod;
import com.norvenia.photo.opeapi.methods.WhiteMark;
import com.norvenia.photolab.utils.Utils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class XmlBuilder {

    /**
     * Throws NullPointerException for a null image or a null or empty imageUri, naming the index;
     * an empty array yields an empty string.
     */
    private static String buildImagesXml(ImageProcessModel[] images) {
        StringBuilder sb = new StringBuilder(250);

        for (int i = 0; i < images.length; i++) {
            ImageProcessModel image = images[i];
            if (image == null) {
                throw new NullPointerException("images[" + i + "] is null");
            }

            Uri imageUri = image.imageUri;
            if (imageUri == null || Uri.EMPTY.equals(imageUri)) {
                throw new NullPointerException("imageUri[" + i + "] is null");
            }

            // order is 1-based, so images[0] is written as order="1".
            sb.append("<image_url order=\"").append(i + 1).append('"');
            if (image.cropRect != null) {
                // The rect is clamped first, and the rectf attribute is written only when the
                // result differs from the full frame 0, 0, 1, 1.
                Utils.clampRect(image.cropRect);
                if (image.cropRect.left != 0 || image.cropRect.top != 0
                        || image.cropRect.right != 1 || image.cropRect.bottom != 1) {
                    sb.append(" rectf=\"(")
                            .append(image.cropRect.left).append(", ")
                            .append(image.cropRect.top).append(", ")
                            .append(image.cropRect.right).append(", ")
                            .append(image.cropRect.bottom)
                            .append(")\"");
                }
            }
            // A null or zero rotation and a zero flip are left out.
            if (image.rotation != null && image.rotation != 0) {
                sb.append(" rotation=\"").append(image.rotation).append('"');
            }
            if (image.flip != 0) {
                sb.append(" flip=\"").append(image.flip).append('"');
            }
            // htmlEncode escapes characters such as & and <, so the uri text cannot break the
            // element.
            sb.append('>').append(TextUtils.htmlEncode(imageUri.toString())).append("</image_url>");
        }

        return sb.toString();
    }

    /**
     * Each method's own XML is wrapped in a method element with its position; with a main method
     * and a watermark, these are order 1 and order 2.
     */
    private static String buildMethodsXml(Collection<BaseMethod> methods) {
        StringBuilder sb = new StringBuilder(250);
        int order = 1;
        for (BaseMethod method : methods) {
            sb.append("\n <method order=\"").append(order).append("\">\n");
            sb.append(method.getXml());
            sb.append(" </method>\n");
            order++;
        }
        return sb.toString();
    }

    /**
     * resultSize and resultQuality are written as decimal integers and lang is inserted as given.
     * Every call sends template_watermark 0 and asks the server to abort the chain on the first
     * error.
     */
    static String buildProcessCall(ImageProcessModel[] images, BaseMethod methodModel, int resultSize, int resultQuality,
                                   String lang, String watermarkText, String imagesExtra) {
        List<BaseMethod> methods = new LinkedList<>();
        methods.add(methodModel);
        // The watermark runs as a second method after the main one. It is skipped when no text is
        // given, or when the method is an AnimationAvailableMethod with animated set.
        if (!TextUtils.isEmpty(watermarkText)
                && (!(methodModel instanceof AnimationAvailableMethod)
                || !((AnimationAvailableMethod) methodModel).animated)) {
            methods.add(new WhiteMark(watermarkText));
        }

        // Locale.US keeps %d digits ASCII. imagesExtra is appended after the generated image
        // elements.
        return String.format(Locale.US,
                "<image_process_call>\n"
                        + "<lang>%s</lang>\n"
                        + "%s\n"
                        + "<result_size>%d</result_size>\n"
                        + "<result_quality>%d</result_quality>\n"
                        + "<methods_list>\n"
                        + "%s\n"
                        + "</methods_list>\n"
                        + "<template_watermark>0</template_watermark>\n"
                        + "<abort_methods_chain_on_error>1</abort_methods_chain_on_error>\n"
                        + "</image_process_call>",
                lang,
                buildImagesXml(images) + (imagesExtra == null ? "" : imagesExtra),
                resultSize,
                resultQuality,
                buildMethodsXml(methods));

    }

    /**
     * Encodes the value's bytes in the platform default charset, without padding or line breaks;
     * for key a and value hi this gives a=aGk;.
     */
    public static String encodeBase64Param(String key, String value) {
        return key + "=" + Base64.encodeToString(value.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP) + ";";
    }

    /**
     * String.valueOf writes null as the text null; formatParam("size", 5) gives size=5;.
     */
    public static String formatParam(String key, Object value) {
        return key + "=" + String.valueOf(value) + ";";
    }
}
