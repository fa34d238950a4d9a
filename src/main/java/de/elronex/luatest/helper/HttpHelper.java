/*
 * Runs one HTTP request described by a JSON string and returns the outcome as a JSON object with
 * "statuscode" and "content". simpleRequestJson builds the URL, body and headers with the Google
 * HTTP client and executes the request. It reads the body through parseAsString, which picks the
 * charset through getContentCharset. Failures don't escape as exceptions: HTTP error responses
 * keep the server's status, while local problems get negative codes.
 */
package de.elronex.luatest.helper;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.EmptyContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.MultipartContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HttpHelper {

    /**
     * Only called for values already known to start with "@", so the string has at least one
     * character; "@/tmp/a.txt" becomes "/tmp/a.txt".
     */
    private static String removeFirstChar(String my) {
        return my.substring(1);
    }

    /**
     * Reads the keys url, queryParams, method, rawData, contentType, contentEncoding,
     * multiPartFormData, headerData, basicAuth, authorization, connectTimeout and readTimeout,
     * each with a default when absent. Status -109 means multiPartFormData is not an array, and
     * -110 means a bad multipart entry. Status -111 means any other exception, such as malformed
     * JSON.
     */
    public static JsonObject simpleRequestJson(String httpRequest) {
        try {
            final JsonObject json = Json.parse(httpRequest).asObject();
            final HttpRequestFactory requestFactory = new NetHttpTransport().createRequestFactory();
            final GenericUrl genericUrl = new GenericUrl(json.getString("url", "url not set"));


            // add query parameter
            final JsonValue queryParams = json.get("queryParams");
            // Entries with an empty key are skipped; each other pair goes into the URL's query, so
            // {key:"q",value:"x"} adds q=x.
            if (queryParams != null && queryParams.isArray()) {
                for (JsonValue queryParam : queryParams.asArray()) {
                    String key = queryParam.asObject().getString("key", "");
                    String val = queryParam.asObject().getString("value", "");
                    if (!Util.isEmptyString(key)) {
                        genericUrl.put(key, val);
                    }
                }
            }

            // attende http params
            final String method = json.getString("method", "GET");
            String rawData = json.getString("rawData", "");
            String contentType = "";
            String contentEncoding = json.getString("contentEncoding", "");


            final HttpContent httpContent;


            // test if we have multipart
            final JsonValue multiPartFormData = json.get("multiPartFormData");
            // When multiPartFormData is present it takes precedence: contentType is ignored and
            // rawData is not used, and the body is built part by part.
            if (multiPartFormData != null) {
                if (!multiPartFormData.isArray()) {
                    return new JsonObject().add("statuscode", -109).add("content", String.format("multiPartFormData has to be an array"));
                }

                // craete new multi part
                httpContent = new MultipartContent().setMediaType(new HttpMediaType("multipart/form-data").setParameter("boundary", UUID.randomUUID().toString()));

                // add multi part form values
                for (JsonValue formData : multiPartFormData.asArray()) {
                    String keyName = formData.asObject().getString("name", "");
                    String val = formData.asObject().getString("value", "");

                    // Any entry with an empty name or value stops the whole request with -110
                    // before anything is sent.
                    if (Util.isEmptyString(keyName)) {
                        return new JsonObject().add("statuscode", -110).add("content", "multipart parameter name is empty");
                    }

                    if (Util.isEmptyString(val)) {
                        return new JsonObject().add("statuscode", -110).add("content", "multipart parameter value is empty");
                    }

                    // A value starting with "@" names a local file to upload. URLConnection
                    // guesses its content type, and the filename defaults to the file's own name,
                    // so "@/cache/a.png" is sent with filename "a.png".
                    if (val.startsWith("@")) {
                        val = removeFirstChar(val);
                        final File cacheFile = new File(val);
                        if (cacheFile.exists()) {
                            String fileName = formData.asObject().getString("filename", "");
                            if (Util.isEmptyString(fileName)) {
                                fileName = cacheFile.getName();
                            }
                            final URLConnection fileConnection = cacheFile.toURL().openConnection();
                            final String fileContentType = fileConnection.getContentType();
                            // getContentType opened the file to read its headers
                            fileConnection.getInputStream().close();
                            final FileInputStream fileInputStream = new FileInputStream(val);
                            final MultipartContent.Part part1 = new MultipartContent.Part().setContent(new InputStreamContent(fileContentType, fileInputStream)).setHeaders(new HttpHeaders().set("Content-Disposition", String.format("form-data; name=\"%s\"; filename=\"%s\"", keyName, fileName)));
                            ((MultipartContent) httpContent).addPart(part1);
                        } else {
                            return new JsonObject().add("statuscode", -110).add("content", String.format("localfile does not exists: [%s]", val));
                        }
                    } else {
                        // Plain values become text parts, typed text/plain unless the entry gives
                        // its own contentType.
                        final String contentTypePlain = formData.asObject().getString("contentType", "text/plain");
                        final MultipartContent.Part part1 = new MultipartContent.Part().setContent(ByteArrayContent.fromString(contentTypePlain, val)).setHeaders(new HttpHeaders().set("Content-Disposition", String.format("form-data; name=\"%s\"", keyName)));
                        ((MultipartContent) httpContent).addPart(part1);
                    }
                }

                // The Content-Type header stays unset here because the multipart content already
                // carries multipart/form-data with a random UUID boundary.
                contentType = "";
            } else {
                contentType = json.getString("contentType", "text/plain");

                if (!Util.isEmptyString(rawData)) {
                    // The body gets no media type of its own; the Content-Type header set below
                    // from contentType, default text/plain, describes it. Its bytes come from the
                    // platform default charset.
                    httpContent = new ByteArrayContent(null, rawData.getBytes());
                } else {
                    httpContent = new EmptyContent();
                }
            }


            // The method string is passed as given, so verbs such as "PUT" or "DELETE" work the
            // same way as the default "GET".
            final HttpRequest request = requestFactory.buildRequest(method, genericUrl, httpContent);

            final HttpHeaders headers = request.getHeaders();
            if (!Util.isEmptyString(contentType)) {
                headers.setContentType(contentType);
            }

            if (!Util.isEmptyString(contentEncoding)) {
                headers.setContentEncoding(contentEncoding);
            }

            // add headers to jttp request
            final JsonValue json_headerData = json.get("headerData");
            if (json_headerData != null && json_headerData.isArray()) {
                for (JsonValue headerData : json_headerData.asArray()) {
                    String key = headerData.asObject().getString("key", "");
                    String val = headerData.asObject().getString("value", "");

                    if (!Util.isEmptyString(key)) {
                        headers.set(key, val);
                    }
                }
            }

            // basic auth
            if (json.get("basicAuth") != null) {
                // basicAuth must be an object when present, otherwise asObject throws and the call
                // returns -111; missing username or password become empty strings.
                final JsonObject json_basicAuth = json.get("basicAuth").asObject();
                final String username = json_basicAuth.asObject().getString("username", "");
                final String password = json_basicAuth.asObject().getString("password", "");
                headers.setBasicAuthentication(username, password);
            }

            // auth header
            String auth = json.getString("authorization", "");
            // This runs after basic auth, so a non-empty authorization value replaces the basic
            // credentials in the same Authorization header.
            if (!Util.isEmptyString(auth)) {
                headers.setAuthorization(auth);
            }

            // set timeout
            request.setConnectTimeout((int) json.getDouble("connectTimeout", 20 * 1000));
            // Both timeouts are in milliseconds and default to 20000; fractions are cut off by the
            // int cast, so 1500.9 gives 1500.
            request.setReadTimeout((int) json.getDouble("readTimeout", 20 * 1000));

            // finally execute http request
            final HttpResponse response = request.execute();
            // The body is read completely before disconnect, which runs in finally even when
            // reading fails.
            try {
                return new JsonObject().add("statuscode", response.getStatusCode()).add("content", parseAsString(response));
            } finally {
                response.disconnect();
            }
        } catch (HttpResponseException httpResponse) {
            // The client throws for non-success statuses, so a 404, for example, returns
            // statuscode 404 with the error body as content.
            return new JsonObject().add("statuscode", httpResponse.getStatusCode()).add("content", httpResponse.getContent());
        } catch (Exception e) {
            return new JsonObject().add("statuscode", -111).add("content", e.getMessage());
        }
    }

    /**
     * Copies the whole body into memory before decoding; a response with no content gives an empty
     * string.
     */
    public static String parseAsString(HttpResponse response) throws IOException {
        InputStream content = response.getContent();
        if (content == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtils.copy(content, out);
        return out.toString(getContentCharset(response).name());
    }

    /**
     * A charset parameter always wins. Without one, application/json falls back to UTF-8, and
     * every other type, such as text/plain, falls back to ISO-8859-1.
     */
    public static Charset getContentCharset(HttpResponse response) {
        HttpMediaType mediaType = response.getMediaType();
        if (mediaType != null) {
            if (mediaType.getCharsetParameter() != null) {
                return mediaType.getCharsetParameter();
            } else if ("application".equals(mediaType.getType()) && "json".equals(mediaType.getSubType())) {
                // JSON without a charset parameter is decoded as UTF-8
                return StandardCharsets.UTF_8;
            }
        }
        return StandardCharsets.ISO_8859_1;
    }

}
