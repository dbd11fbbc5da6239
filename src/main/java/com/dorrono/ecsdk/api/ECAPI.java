/*
 * Merges common fields (token, locale, SDK and API versions, API key, app version, GMT offset)
 * into the caller's params. It then sends them as a plain post or a multipart upload through a new
 * ECHTTP per call, and turns the answer into main-thread callbacks. A 2xx response whose body
 * parses to a JSON object goes to onAPICompleted. Transport failures, unreadable or non-object
 * bodies, non-2xx statuses and exceptions thrown while starting the request go to onAPIError.
 * checkForError is shared with the request classes, which run it again on successful bodies.
 */
package com.dorrono.ecsdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.ECSDKConfig;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.utils.ECURIBuilder;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import timber.log.Timber;

/**
 * Sends one request per call through ECHTTP (OkHttp threads) and calls the listener back on the
 * main thread with the response body as a JsonObject, or with an ECError.
 */
public class ECAPI {

    /**
     * Every listener call is posted through this handler, so listeners run on the main thread even
     * though OkHttp calls back on its own threads.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * context is not read here, and params is changed in place by send.
     */
    public void sendRequest(String path, ECClientData client, JsonObject params, Context context, ECAPIListener<JsonObject> listener) {
        send(path, client, params, null, listener);
    }

    /**
     * Multipart upload of media.localUrl plus every params field as a plain form field.
     */
    public void sendMultipartRequest(String path, ECClientData client, JsonObject params, ECMediaData media, ECAPIListener<JsonObject> listener) {
        send(path, client, params, media, listener);
    }

    /**
     * params is modified in place, so the caller's object ends up holding the common fields too. A
     * null client adds no token, as for registration.
     */
    private void send(String path, ECClientData client, JsonObject params, ECMediaData media, final ECAPIListener<JsonObject> listener) {
        if (client != null) {
            params.addProperty("token", client.token);
        }
        params.addProperty("locale", Locale.getDefault().toString());
        params.addProperty("sdkVersion", ECSDK.sdkVersion);
        params.addProperty("apiVersion", ECSDK.apiVersion);
        params.addProperty("apiKey", ECSDKConfig.getApiKey());
        params.addProperty("productVersion", ECUtils.getAppInfo().appVersion);
        params.addProperty("gmtOffset", ECUtils.getGMTOffset());

        ECHTTP http = new ECHTTP();
        // The done flag is dropped; the listener only sees the byte counts, reposted to the main
        // thread.
        http.setProgressCallback((bytesRead, contentLength, done) -> mMainHandler.post(() -> listener.onAPIProgress(bytesRead, contentLength)));
        http.setCallback(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Timber.e(e, "DORRONO API Request failed: %s", path);
                deliverError(listener, new ECError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                JsonObject json = null;
                ECError error = null;
                try {
                    // The body is read fully into a string before parsing; close in finally
                    // releases the response whether reading or parsing fails.
                    String body = response.body().string();
                    Timber.d("DORRONO API RESPONSE: %s %d %s", path, response.code(), body);
                    JsonElement element = JsonParser.parseString(body);
                    if (element.isJsonObject()) {
                        json = element.getAsJsonObject();
                    }
                } catch (IOException | JsonParseException e) {
                    error = new ECError(e);
                } finally {
                    response.close();
                }

                // A successful status with an object body is delivered as is, even if it carries
                // an error member; the request classes check for that themselves.
                if (error == null && json != null && response.isSuccessful()) {
                    final JsonObject result = json;
                    mMainHandler.post(() -> listener.onAPICompleted(result));
                    return;
                }
                // Example: status 400 with {"error":"bad_param"} gives message bad_param. Status
                // 500 with {} gets nothing from checkForError, so the next step makes "HTTP 500".
                // A body that is not an object gives "No response".
                if (error == null) {
                    error = checkForError(json);
                }
                if (error == null) {
                    error = new ECError("HTTP " + response.code());
                }
                // A code of 0 means the body gave none or the error came from an exception, so the
                // HTTP status is used. For example, {"error":"x","code":12} keeps 12, while
                // {"error":"x"} on a 403 becomes 403.
                if (error.errorCode == 0) {
                    error.errorCode = response.code();
                }
                deliverError(listener, error);
            }
        });

        Timber.d("DORRONO API Request: %s", path);
        // Exceptions thrown while building the URL or starting the call are reported through the
        // listener rather than thrown to the caller.
        try {
            if (media == null) {
                http.post(ECURIBuilder.buildURL(path), params);
            } else {
                // Form fields must be strings, so absent values (e.g. a null token) are left out.
                params.entrySet().removeIf(entry -> entry.getValue().isJsonNull());
                http.upload(ECURIBuilder.buildURL(path), params, media);
            }
        } catch (RuntimeException e) {
            Timber.e(e);
            deliverError(listener, new ECError(e));
        }
    }

    private void deliverError(final ECAPIListener<JsonObject> listener, final ECError error) {
        mMainHandler.post(() -> listener.onAPIError(error));
    }

    /**
     * A body counts as an error when it is missing or has an "error" member:
     * {"error": "<short code text>", "code": <int>}. Returns null otherwise.
     */
    public static ECError checkForError(JsonObject result) {
        // A null object covers both a missing body and one that did not parse to a JSON object.
        if (result == null) {
            return new ECError("No response");
        }
        JsonElement errorJson = result.get("error");
        if (errorJson == null || errorJson.isJsonNull()) {
            return null;
        }
        // A string error is used as is; an object or array error is kept as its JSON text.
        ECError error = new ECError(errorJson.isJsonPrimitive() ? errorJson.getAsString() : errorJson.toString());
        JsonElement code = result.get("code");
        // Only a numeric code is taken; a code sent as a string such as "12" is ignored and
        // errorCode stays 0.
        if (code != null && code.isJsonPrimitive() && code.getAsJsonPrimitive().isNumber()) {
            error.errorCode = code.getAsInt();
        }
        return error;
    }
}
