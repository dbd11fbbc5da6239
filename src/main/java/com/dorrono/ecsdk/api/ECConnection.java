/*
 * Sends blocking POST requests to URLs that ECURIBuilder builds from a path, and returns the raw
 * response body. sendHTTP sends a JSON body; sendMultiPartPost uploads a local media file followed
 * by form fields. Both first write the same set of fields (token when a client is given, locale,
 * SDK and API versions, API key, product version, GMT offset) into the caller's JsonObject. Each
 * catches every exception, logs it, and returns null. Each also disconnects the connection in a
 * finally block.
 */
package com.dorrono.ecsdk.api;

import android.util.Log;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.ECSDKConfig;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.utils.ECURIBuilder;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

/**
 * Synchronous HttpURLConnection client for the DORRONO API
 */
class ECConnection {

    private String mAppName;
    /**
     * Sent as the "productVersion" field by both request methods.
     */
    private String mAppVersion;

    /**
     * The version comes first and the name second, the reverse of the field order, so a caller
     * that swaps them sends the name as productVersion.
     */
    public ECConnection(String appVersion, String appName) {
        mAppName = appName;
        mAppVersion = appVersion;
    }

    /**
     * Returns the body with its lines joined and no separators, or null if any step throws. A null
     * requestData makes the locale addProperty call throw, and the generic catch then turns that
     * into a null return.
     */
    public String sendHTTP(String path, ECClientData client, JsonObject requestData) {

        String response = null;
        HttpURLConnection connection = null;
        URL url;
        // Stays 1 in the error logs when a failure happens before getResponseCode. This includes
        // getInputStream throwing because the server answered with an error status.
        int statusCode = 1; // default status code

        try {
            url = new URL(ECURIBuilder.buildURL(path));

            connection = (HttpURLConnection) url.openConnection();
            // Both timeouts are in milliseconds: a 10 s read timeout and a 15 s connect timeout.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            // These fields are added to the caller's own object, so it comes back changed;
            // repeated calls with the same object overwrite the same keys.
            if (null != client) {
                requestData.addProperty("token", client.token);
            }

            requestData.addProperty("locale", Locale.getDefault().toString());
            requestData.addProperty("sdkVersion", ECSDK.sdkVersion);
            requestData.addProperty("apiVersion", ECSDK.apiVersion);
            requestData.addProperty("apiKey", ECSDKConfig.getApiKey());
            requestData.addProperty("productVersion", mAppVersion);
            requestData.addProperty("gmtOffset", ECUtils.getGMTOffset());

            connection.setRequestProperty("Connection", "close");

            if (requestData != null) {
                // getOutputStream opens the connection implicitly, so the later connect() call has
                // no further effect.
                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(ECUtils.getAsJSONString(requestData));
                writer.flush();
                writer.close();
                outputStream.close();
            }

            connection.connect();

            // readLine removes line breaks, so a body of "a\nb" comes back as "ab"; the bytes are
            // decoded with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            reader.close();

            // This is read only after the body, so a successful request never reaches the logs
            // with the default value of 1.
            statusCode = connection.getResponseCode();

            Timber.log(Log.DEBUG, "DORRONO API Request: " + path);

            response = sb.toString();

            Timber.log(Log.DEBUG, "DORRONO API RESPONSE: " + response);
        } catch (MalformedURLException e) {
            Timber.log(Log.ERROR, "MalformedURLException: " + e.getMessage() + " status code: " + statusCode);
        } catch (ProtocolException e) {
            Timber.log(Log.ERROR, "ProtocolException: " + e.getMessage() + " status code: " + statusCode);
        } catch (IOException e) {
            Timber.log(Log.ERROR, "IOException: " + e.getMessage() + " status code: " + statusCode);
        } catch (Exception e) {
            e.printStackTrace();
            Timber.log(Log.ERROR, "HTTP Exception: " + e.getMessage() + " status code: " + statusCode);
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Builds a URL-encoded query with entries in map iteration order and skips null values without
     * leaving a stray "&". For example, {a="1", b=null, c="x y"} gives "a=1&c=x+y". Any exception,
     * such as a null map, yields "".
     */
    private String getQuery(Map<String, String> params) throws UnsupportedEncodingException {
        // convert the map into a query string
        StringBuilder result = new StringBuilder();
        try {
            boolean first = true;

            for (Map.Entry<String, String> entry : params.entrySet()) {

                if (entry.getValue() != null) {
                    if (first)
                        first = false;
                    else
                        result.append("&");

                    result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return result.toString();
    }

    /**
     * Streams the file at media.localUrl as the first multipart part, then writes each requestData
     * field as its own part. Returns the body, or null on any failure.
     */
    public String sendMultiPartPost(String path, ECClientData client, JsonObject requestData, ECMediaData media) {

        String response = null;
        HttpURLConnection connection = null;
        DataOutputStream outStream = null;
        FileInputStream inputStream = null;

        int status = 1;

        int bytesRead, bytesAvailable, bufferSize;
        final String lineEnd = "\r\n";
        final int maxBufferSize = 1024 * 1024;
        // Every part starts with "--" plus this boundary and CRLF, and the body ends with "--"
        // plus the boundary plus "--".
        final String boundary = "***232404jkg4220957934FW**";
        final String twoHyphens = "--";

        try {
            // The file is opened before any connection is made, so a missing file fails with an
            // IOException and nothing is sent.
            inputStream = new FileInputStream(new File(media.localUrl));

            URL url = new URL(ECURIBuilder.buildURL(path));

            connection = (HttpURLConnection) url.openConnection();
            // No timeouts are set here, so the HttpURLConnection defaults apply.
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");

            String contentType = "image/jpeg";

            // A null media.type makes this string switch throw a NullPointerException, which the
            // generic catch turns into a null return.
            switch (media.type) {
                case "video":
                    contentType = "video/mp4";
                    break;
                case "audio":
                    contentType = "audio/*";
                    break;
                default:
                    contentType = "image/jpeg";
                    break;
            }

            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            connection.setRequestProperty("Connection", "Keep-Alive");

            if (null != client) {
                requestData.addProperty("token", client.token);
            }

            requestData.addProperty("locale", Locale.getDefault().toString());
            requestData.addProperty("sdkVersion", ECSDK.sdkVersion);
            requestData.addProperty("apiVersion", ECSDK.apiVersion);
            requestData.addProperty("apiKey", ECSDKConfig.getApiKey());
            requestData.addProperty("productVersion", mAppVersion);
            requestData.addProperty("gmtOffset", ECUtils.getGMTOffset());

            outStream = new DataOutputStream(connection.getOutputStream());
            outStream.writeBytes(twoHyphens + boundary + lineEnd);

            // Takes the text after the last dot: "/x/clip.mp4" gives "mp4". A path without a dot
            // gives the whole path, because lastIndexOf returns -1.
            String ext = media.localUrl.substring(media.localUrl.lastIndexOf(".") + 1);

            if (ext != null) {
                // The part is named "photo" whatever media.type is, and only the file extension
                // varies.
                outStream.writeBytes("Content-Disposition: form-data; name=\"photo\"; filename=\"MediaFile." + ext + "\"" + lineEnd);
            } else {

                switch (media.type) {
                    case "audio":
                        outStream.writeBytes("Content-Disposition: form-data; name=\"audio\"; filename=\"MediaFile.3gpp\"" + lineEnd);
                        break;
                    case "video":
                        outStream.writeBytes("Content-Disposition: form-data; name=\"videofile\"; filename=\"MediaFile.mp4\"" + lineEnd);
                        break;
                    default:
                        outStream.writeBytes("Content-Disposition: form-data; name=\"photo\"; filename=\"MediaFile.jpg\"" + lineEnd);
                        break;
                }
            }

            outStream.writeBytes("Content-Type: " + contentType + lineEnd);
            outStream.writeBytes(lineEnd);
            // available() on a file stream gives the bytes left. A 2.5 MiB file is sent as 1 MiB,
            // 1 MiB and 0.5 MiB chunks. Then the size drops to 0, read returns 0, and the loop
            // ends. An empty file writes no bytes.
            bytesAvailable = inputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);

            byte[] buffer = new byte[bufferSize];

            bytesRead = inputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                outStream.write(buffer, 0, bufferSize);
                bytesAvailable = inputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = inputStream.read(buffer, 0, bufferSize);
            }

            // Fields follow keySet order, and each value is URL-encoded, so spaces arrive as '+'.
            // Gson's getAsString throws for object or array values. The inner catch then stops the
            // remaining fields, but the closing boundary is still written.
            if (null != requestData) {

                try {
                    for (String key : requestData.keySet()) {
                        if (requestData.get(key) != null) {
                            outStream.writeBytes(lineEnd);
                            outStream.writeBytes("" + twoHyphens + boundary + lineEnd);
                            outStream.writeBytes("Content-Disposition: form-data; name=\"" + URLEncoder.encode(key, "UTF-8") + "\"" + lineEnd);
                            outStream.writeBytes(lineEnd);
                            outStream.writeBytes(URLEncoder.encode(requestData.get(key).getAsString(), "UTF-8"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The CRLF ends the last part's content before the final delimiter.
            outStream.writeBytes(lineEnd);
            outStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // The file stream is closed here on success; the finally block covers exits that skip
            // this line.
            inputStream.close();
            outStream.flush();
            outStream.close();

            // Reading the response here makes the request complete. Lines are joined without
            // separators, as in sendHTTP.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            reader.close();

            status = connection.getResponseCode();

            Timber.log(Log.DEBUG, "DORRONO API Request: " + path);

            response = sb.toString();

            Timber.log(Log.DEBUG, "DORRONO API RESPONSE: " + response);

        } catch (MalformedURLException e) {
            Timber.log(Log.ERROR, "MalformedURLException: " + e.getMessage() + "status code: " + status);
        } catch (ProtocolException e) {
            Timber.log(Log.ERROR, "ProtocolException: " + e.getMessage() + "status code: " + status);
        } catch (IOException e) {
            Timber.log(Log.ERROR, "IOException: " + e.getMessage() + "status code: " + status);
        } catch (Exception e) {
            e.printStackTrace();
            Timber.log(Log.ERROR, "HTTP Exception: " + e.getMessage() + "status code: " + status);
        } finally {

            // Closes the file when an exception was thrown after it was opened but before the
            // close on the success path.
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Releases the connection on every exit path, whether the request succeeded or failed.
            if (null != connection) {
                connection.disconnect();
            }
        }

        return response;
    }
}
