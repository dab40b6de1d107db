/*
 * Sends one processing request and turns the XML reply into a result URI or an exception. process
 * picks the method object from the api type, builds the XML body, posts it with the optional
 * signature headers, reads the body of a successful reply and hands the text to parseReply.
 * parseReply scans every start tag, records the status, result URL, error code, description and
 * emotion data, and fills the caller's Emotion as a side effect before choosing between success
 * and an error. An instance holds only the two signature values, so it can serve repeated calls.
 */
package com.norvenia.photo.opeapi;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import com.norvenia.photo.opeapi.exceptions.ImageUrlNotFound;
import com.norvenia.photo.opeapi.exceptions.InvalidRectangle;
import com.norvenia.photo.opeapi.exceptions.NoFace;
import com.norvenia.photo.opeapi.exceptions.NoSuchTemplate;
import com.norvenia.photo.opeapi.exceptions.OpeApiException;
import com.norvenia.photo.opeapi.methods.Avatar;
import com.norvenia.photo.opeapi.methods.BaseMethod;
import com.norvenia.photo.opeapi.methods.Collage;
import com.norvenia.photo.opeapi.retrofit.Emotion;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.models.ProcessingModel;
import com.norvenia.photolab.utils.LicensingHelper;
import com.norvenia.photolab.utils.OkHttpUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the processing server.
 *
 * Request: {@code POST https://ope.example/api/process} with the body that
 * {@link XmlBuilder#buildProcessCall} builds ({@code Content-Type: text/xml; charset=utf-8}) and
 * the headers {@code X-App-Signature} (base64 SHA-1 of the app's signing certificate) and, for a
 * licensed purchase, {@code X-Licence-Signature} / {@code X-Licence-Data}.
 *
 * Reply: HTTP 200 with an XML document; any other HTTP status is an error of the transport
 * ({@link HttpException} with the status and its message).
 * <pre>
 * &lt;image_process_response&gt;
 *   &lt;status&gt;OK&lt;/status&gt;
 *   &lt;result_url&gt;http://host/path/result.jpg&lt;/result_url&gt;
 *   &lt;emotion id="happy" name="Happy" tip="..." multi_faces="1" effects_id="..."
 *            norvenia_fd="..." effects_id_fnf="..."&gt;     (optional)
 *     &lt;alternative_name&gt;Joyful&lt;/alternative_name&gt;   (zero or more)
 *   &lt;/emotion&gt;
 * &lt;/image_process_response&gt;
 * </pre>
 * or, when processing failed:
 * <pre>
 * &lt;image_process_response&gt;
 *   &lt;status&gt;Error&lt;/status&gt;
 *   &lt;err_code&gt;no_face&lt;/err_code&gt;
 *   &lt;description&gt;No face found&lt;/description&gt;
 * &lt;/image_process_response&gt;
 * </pre>
 * Error codes: {@code no_face} (NoFace), {@code image_url_not_found} (ImageUrlNotFound),
 * {@code invalid_rectangle} (InvalidRectangle), {@code no_such_template} (NoSuchTemplate); any
 * other code is a plain OpeApiException.
 */
public class OpeApi {
    /**
     * The request is sent to the address that BuildConfig.server returns for this value.
     */
    private static final String PROCESS_URL = "https://ope.example/api/process";
    private static final MediaType XML = MediaType.parse("text/xml; charset=utf-8");
    /**
     * Sent as the quality argument of the process call body.
     */
    private static final int RESULT_QUALITY = 90;

    public static final String ERROR_NO_FACE = "no_face";
    public static final String ERROR_IMAGE_URL_NOT_FOUND = "image_url_not_found";
    public static final String ERROR_INVALID_RECTANGLE = "invalid_rectangle";
    public static final String ERROR_NO_SUCH_TEMPLATE = "no_such_template";

    private final String signature;
    private final LicensingHelper.VerificationData verificationData;

    public OpeApi(String signature) {
        this(signature, null);
    }

    public OpeApi(String signature, LicensingHelper.VerificationData verificationData) {
        this.signature = signature;
        this.verificationData = verificationData;
    }

    /**
     * Processes the images with the template and returns the result image's URL. The emotion the
     * server reports is written into emotion.
     */
    public Uri process(Context context, ProcessingModel.ApiType apiType, ImageProcessModel[] images,
                       ProcessingModel processingModel, int size, String extraData, Emotion emotion)
            throws OpeApiException, IOException, InterruptedException {
        String templateName = processingModel.template.legacyId;
        // Any api type other than AVATAR is sent as a Collage with null as its second argument.
        BaseMethod method = apiType == ProcessingModel.ApiType.AVATAR
                ? new Avatar(templateName, processingModel.template.isAnimated)
                : new Collage(templateName, null, processingModel.template.isAnimated);
        String body = XmlBuilder.buildProcessCall(images, method, size, RESULT_QUALITY,
                Locale.getDefault().getLanguage(), processingModel.sourceLabel, extraData);

        Request.Builder request = new Request.Builder()
                .url(BuildConfig.server(PROCESS_URL))
                .post(RequestBody.create(XML, body));
        if (signature != null) {
            // Trimmed, so leading or trailing whitespace in the stored signature is not sent.
            request.addHeader("X-App-Signature", signature.trim());
        }
        // The licence headers go out only with verification data; the one-argument constructor
        // leaves it null.
        if (verificationData != null) {
            request.addHeader("X-Licence-Signature", String.valueOf(verificationData.signature));
            request.addHeader("X-Licence-Data", String.valueOf(verificationData.data));
        }

        OkHttpClient client = OkHttpUtils.createClient(15000L, 60000L);
        String reply;
        // execute blocks until the reply arrives, so process must run off the main thread, where
        // Android throws NetworkOnMainThreadException.
        Response response = client.newCall(request.build()).execute();
        try {
            // Any status outside 200 to 299 becomes an HttpException with the code and message,
            // before the body is read.
            if (!response.isSuccessful()) {
                throw new HttpException(response.code(), response.message());
            }
            reply = response.body().string();
        } finally {
            // Closed in finally, so the connection is released on both the error path and the
            // success path.
            response.close();
        }
        // Thread.interrupted also clears the flag. A worker cancelled during the request stops
        // here instead of parsing the reply.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        try {
            return parseReply(reply, emotion);
        } catch (XmlPullParserException e) {
            // Malformed XML, and the unexpected-reply case thrown by parseReply, reach the caller
            // as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    static Uri parseReply(String reply, Emotion emotion) throws XmlPullParserException, IOException, OpeApiException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(reply));
        String status = null, resultUrl = null, code = null, description = null;
        ArrayList<String> alternativeNames = new ArrayList<>();
        boolean hasEmotion = false;
        // Tags are matched by name at any depth, so nesting does not matter. A repeated status,
        // result_url, err_code or description keeps the last value, while alternative names
        // accumulate.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "status":
                    // nextText returns the element's text and leaves the parser on its end tag, so
                    // the loop's next() moves past it.
                    status = parser.nextText().trim();
                    break;
                case "result_url":
                    resultUrl = parser.nextText().trim();
                    break;
                case "err_code":
                    code = parser.nextText().trim();
                    break;
                case "description":
                    description = parser.nextText().trim();
                    break;
                case "emotion":
                    hasEmotion = true;
                    if (emotion != null) {
                        // Attributes missing from the reply are set to null, replacing any earlier
                        // values in this Emotion.
                        emotion.id = parser.getAttributeValue(null, "id");
                        emotion.name = parser.getAttributeValue(null, "name");
                        emotion.tip = parser.getAttributeValue(null, "tip");
                        String multiFaces = parser.getAttributeValue(null, "multi_faces");
                        // A missing multi_faces means 0. A value that is not an integer throws
                        // NumberFormatException out of process.
                        emotion.multiFaces = multiFaces == null ? 0 : Integer.parseInt(multiFaces.trim());
                        emotion.effectsId = parser.getAttributeValue(null, "effects_id");
                        emotion.norveniaFd = parser.getAttributeValue(null, "norvenia_fd");
                        emotion.effectsIdFnf = parser.getAttributeValue(null, "effects_id_fnf");
                    }
                    break;
                case "alternative_name":
                    alternativeNames.add(parser.nextText().trim());
                    break;
            }
        }
        // The name list is replaced only when an emotion element was seen; a reply without one
        // leaves the previous names in place.
        if (hasEmotion && emotion != null) {
            emotion.alternativeNames = alternativeNames.toArray(new String[alternativeNames.size()]);
        }

        // Success needs status OK in any letter case and a non-empty result_url. The emotion
        // fields have been written either way.
        if ("OK".equalsIgnoreCase(status) && resultUrl != null && !resultUrl.isEmpty()) {
            return Uri.parse(resultUrl);
        }
        // A reply with neither err_code nor description is treated as unreadable.
        if (code == null && description == null) {
            throw new XmlPullParserException("Unexpected processing reply: " + reply);
        }
        // The code alone decides the exception type. A description with no code falls through to
        // OpeApiException with a null code.
        if (ERROR_NO_FACE.equals(code)) {
            throw new NoFace(code, description);
        } else if (ERROR_IMAGE_URL_NOT_FOUND.equals(code)) {
            throw new ImageUrlNotFound(code, description);
        } else if (ERROR_INVALID_RECTANGLE.equals(code)) {
            throw new InvalidRectangle(code, description);
        } else if (ERROR_NO_SUCH_TEMPLATE.equals(code)) {
            throw new NoSuchTemplate(code, description);
        }
        throw new OpeApiException(code, description);
    }
}
