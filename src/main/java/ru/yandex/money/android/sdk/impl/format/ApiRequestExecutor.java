/*
 * Runs an ApiRequest synchronously over OkHttp and converts the reply into the request's result
 * type. The request is built from the URL, a JSON accept header and the request's own headers. An
 * ApiPostRequest is sent as a POST with an encoded body, and any other request as a GET. The body
 * is then read as text, parsed into a JSONObject and handed to convertJsonToResponse. Each stage
 * reports failure with its own exception: connecting, reading, parsing, or converting.
 */
package ru.yandex.money.android.sdk.impl.format;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import ru.yandex.money.android.sdk.http.api.ApiPostRequest;
import ru.yandex.money.android.sdk.http.api.ApiRequest;
import ru.yandex.money.android.sdk.http.api.MimeType;
import ru.yandex.money.android.sdk.impl.ConnectionException;
import ru.yandex.money.android.sdk.impl.ResponseParsingException;
import ru.yandex.money.android.sdk.impl.ResponseReadingException;

public final class ApiRequestExecutor {

    public static final <T> T executeRequest(OkHttpClient client, ApiRequest<? extends T> apiRequest)
            throws ConnectionException, ResponseReadingException, ResponseParsingException, JSONException {
        String url = apiRequest.getUrl();

        Request.Builder requestBuilder = new Request.Builder().url(url).addHeader("accept", "application/json");
        // Each header is a Pair of name and value; addHeader appends rather than replaces, so a
        // repeated name is sent more than once.
        Iterator iterator = apiRequest.getHeaders().iterator();

        while (iterator.hasNext()) {
            Pair pair = (Pair) iterator.next();
            requestBuilder.addHeader((String) pair.getFirst(), (String) pair.getSecond());
        }

        if (apiRequest instanceof ApiPostRequest) {
            ApiPostRequest<? extends T> postRequest = (ApiPostRequest<? extends T>) apiRequest;
            requestBuilder.addHeader("Content-Type", postRequest.getMimeType().type);
            // The body is created with a null media type, so the content type comes only from the
            // Content-Type header added just above.
            requestBuilder.post(RequestBody.create((MediaType) null, encodeBody(postRequest.getMimeType(), postRequest.getPayload())));
        } else {
            requestBuilder.get();
        }

        Request request = requestBuilder.build();

        String responseText;

        Response response;
        try {
            // execute() blocks the calling thread until the response arrives or the call fails.
            response = client.newCall(request).execute();
        } catch (IOException e) {
            throw new ConnectionException(request, e);
        }

        try {
            ResponseBody body = response.body();
            // The whole body is read into one string before any parsing.
            responseText = body.string();
        } catch (IOException e) {
            throw new ResponseReadingException(response, e);
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(responseText);
        } catch (JSONException e) {
            throw new ResponseParsingException(responseText, e);
        }

        try {
            return apiRequest.convertJsonToResponse(jsonObject);
        } catch (JSONException e) {
            // A conversion failure reports the parsed JSON re-serialized with four-space
            // indentation rather than the raw response text.
            String prettyJson = jsonObject.toString(4);
            throw new ResponseParsingException(prettyJson, e);
        }
    }

    /**
     * For JSON, all pairs are put into one object, and a repeated key keeps the last value because
     * put replaces. For form encoding, the pairs are joined as key=value with '&'; for example,
     * [(a,1),(b,x)] gives a=1&b=x.
     */
    private static String encodeBody(MimeType mimeType, List<? extends Pair<String, ? extends Object>> body) throws JSONException {
        switch (mimeType) {
            case JSON:
                JSONObject jsonObject = new JSONObject();
                Iterator entries = body.iterator();

                while (entries.hasNext()) {
                    Pair entry = (Pair) entries.next();
                    String key = (String) entry.getFirst();
                    Object value = entry.getSecond();
                    jsonObject.put(key, value);
                }

                return jsonObject.toString();
            case X_WWW_FORM_URLENCODED:
                // A limit of -1 means no limit, so the "..." truncation marker is never used.
                return CollectionsKt.joinToString(body, "&", "", "", -1, "...", FormEntryFormatter.INSTANCE);
            default:
                throw new IllegalStateException();
        }
    }
}
