package com.rentatix.rentatix.data;

import android.net.Uri;

import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * If you have to share code between data manager jobs, put it here.
 * If you have data utilities outside the data manager, it probably belongs in RentatixUtils, even if it's not used in Rentatix.
 */
public class DataUtils {

    /**
     * The list of characters that are allowed in a URL without encoding. See rfc2396#section-2.3 for more details.
     */
    public final static String URL_ALLOWED_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.!~*'()";

    /**
     * Used for logging output.
     */
    private final static ALog log = new ALog("dutils");

    /**
     * Opens and returns an input stream for data obtained from an HttpResponse.
     * 
     * @param response
     *            the HttpResponse whose data needs to be read. Not null.
     * @return the InputStream corresponding to the HttpResponse.
     * @throws IOException
     *             if an I/O error occurs.
     */
    public static InputStream getInputStreamFromResponse(HttpResponse response)
            throws IOException {

        InputStream is = response.getEntity().getContent();

        return is;
    }

    /**
     * Creates and returns a HttpUriRequest to the URL specified.
     * 
     * @param urlStr
     *            the URL of the request that should be fetched. Not null.
     * @param params
     *            the parameters to be sent with the request. Not null.
     * @param files
     *            the files to be sent with the request. Can be null.
     * @param post
     *            if true, POST will be used, otherwise GET.
     * @param cookie
     *            the value to be added as Cookie header. If null, Cookie
     *            header will not be set.
     * @return the created HttpUriRequest.
     */
    public static HttpUriRequest getHttpRequest(final String urlStr,
            final Map<String, List<String>> params,
            final Collection<FileUpload> files, final boolean post, String cookie) {

        HttpUriRequest request;

        if (post) {
            // POST puts params in the body; GET merges them into the query string.
            request = new HttpPost(urlStr);
            setRequestEntity(params.entrySet(), files, (HttpPost)request);
        } else {
            request = new HttpGet(createURLStringForGet(urlStr, params));
        }

        // Session cookie request header.
        if (cookie != null) {
            // A null cookie sends no Cookie header at all.
            request.setHeader("Cookie", cookie);
        }

        String language = getLocaleString();
        request.setHeader("Accept-Language", language);

        // This is an Rentatix-specific header that allows the server to know what kind of client
        // it is.
        String customHeader = PhoneCapability.getPhoneCapability().getCapabilities();
        request.setHeader("X-Rentatix-Capabilities", customHeader);

        return request;
    }

    /**
     * Sets the entity for the request: a MultiPart entity with the files and parameters
     * as parts if there are files, otherwise a form-urlencoded entity with the parameters.
     * 
     * @param params
     *            the entrySet of an Map whose entries need to be added to the
     *            request. Can be null or empty, in which case parameters are
     *            not added to the request.
     * @param files
     *            the files that need to be added to the request. Can be null or
     *            empty, in which case files are not added to the request.
     * @param request
     *            the HttpPost UriRequest which has the entity to be set.
     */
    private static void setRequestEntity(
            final Collection<Map.Entry<String, List<String>>> params,
            final Collection<FileUpload> files, final HttpPost request) {

        // Without files the body is url-encoded; with any file the whole body becomes multipart.
        if (files == null || files.isEmpty()) {

            // A POST with no files and no params has no entity.
            if (params != null && !params.isEmpty()) {

                request.setHeader("Content-Type",
                            "application/x-www-form-urlencoded");
                try {
                    StringEntity entity =
                            new StringEntity(getParamsAsString(params),
                                    "UTF-8");
                    request.setEntity(entity);

                } catch (java.nio.charset.UnsupportedCharsetException e) {
                    // Left blank intentionally.
                }
            }
        } else {

            MultipartEntity entity = new MultipartEntity();

            writeFilesAsParts(files, entity);

            if (params != null) {
                writeParamsAsParts(params, entity);
            }

            request.setEntity(entity);
        }
    }

    /**
     * Builds the user-agent string from the app tag and version, the kit version and
     * the system http agent.
     *
     * @return The user agent string.
     */
    public static String getUserAgent() {
        String rentatixTag = DataUtils.encodeURIComponent(AppProperties.USER_AGENT_TAG) +  "/" + AppProperties.APP_VERSION;
        String rentatixClientTag = DataUtils.encodeURIComponent("RentatixKit") + "/1.1.3";

        // Keep the system agent from its first space on.
        String devInfo = System.getProperty("http.agent");
        // Drops the system agent's first word and keeps the rest, leading space included; an agent
        // without a space throws, and a null agent also fails.
        String dInfo = devInfo.substring(devInfo.indexOf(" "));

        // For example "Tag/1.0 RentatixKit/1.1.3  Linux..." with a double space from the kept
        // leading space.
        String userAgent = rentatixTag + " " + rentatixClientTag + " " + dInfo;
        log.info("Got user agent: %1$s", userAgent);

        return userAgent;
    }

    /**
     * Returns a string representing the user's locale. If there's no locale
     * setting, just the language, otherwise locale with language followed by
     * language (for backward compatibility).
     * 
     * @return the user's locale.
     */
    public static String getLocaleString() {

        Locale locale = Locale.getDefault();

        String localeString;

        // With a country, "en-GB, en;q=0.8" style is sent; otherwise just "en".
        if (!"".equals(locale.getCountry())) {
            localeString = locale.getLanguage() + "-" + locale.getCountry()
                    + ", " + locale.getLanguage() + ";q=0.8";
        } else {
            localeString = locale.getLanguage();
        }

        return localeString;
    }

    /**
     * URL encodes the query URI component. According to rfc2396#section-2.3,
     * allowed characters are: a-z, A-Z, 0-9, -, _, ., !, ~, *, ', (, ),
     * All other characters are percent-encoded as their UTF-8 bytes.
     *
     * @param s
     *            the string to be URL encoded.
     * @return the URL encoded string.
     */
    public static String encodeURIComponent(String s) {
        String result;
        // Null and empty both encode to an empty string.
        if (s == null || "".equals(s)) {
            return "";
        }

        int length = s.length();

        // Sized for the common case of three chars per encoded byte; it grows if needed.
        StringBuilder sb = new StringBuilder(length * 3);

        try {
            for (int i = 0; i < length; i++) {
                // Works one code point at a time, so a surrogate pair is encoded as one character.
                int end = i + Character.charCount(s.codePointAt(i));
                String c = s.substring(i, end);
                i = end - 1;
                if(URL_ALLOWED_CHARS.indexOf(c) == -1) {
                    // A non-ASCII char becomes several escapes, for example "é" gives "%C3%A9".
                    byte[] b = c.getBytes("utf-8");
                    sb.append(getHex(b));
                }
                else {
                    sb.append(c);
                }
            }
            result = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = s;
        }

        return result;
    }

    /**
     * Encodes the byte array into a string upper-case hex value.
     *
     * @param buf
     *            the buffer to be encoded.
     * @return the hex string encoding of the buffer.
     */
    private static String getHex(byte[] buf) {

        StringBuilder sb = new StringBuilder(buf.length * 3);

        for (int i = 0; i < buf.length; i++) {
            // Java bytes are signed; adding 256 maps -61 to 195 so it prints as C3.
            int n = buf[i];
            if (n < 0) {
                n = 256 + n;
            }
            sb.append("%");

            // Pads to two digits, so 10 becomes "%0A".
            if (n < 16) {
                sb.append("0");
            }

            String hex = Long.toString(n, 16).toUpperCase();

            sb.append(hex);
        }

        return sb.toString();
    }

    /**
     * Converts and writes the given files as parts of the given Multi-part
     * entity.
     * 
     * @param files
     *            the files to be written as parts. Not null.
     * @param entity
     *            the target entity. Not null.
     */
    private static void writeFilesAsParts(Collection<FileUpload> files,
            MultipartEntity entity) {

        for (FileUpload file : files) {
            // Each file becomes its part through getAsPart, so a cropped photo is compressed here.
            entity.addPart(file.getName(), file.getAsPart());
        }
    }

    /**
     * Converts and writes the given params as parts of the given Multi-part
     * entity.
     * 
     * @param params
     *            the parameter entries to be written as parts. Not null.
     * @param entity
     *            the target entity. Not null.
     */
    private static void writeParamsAsParts(
            Collection<Map.Entry<String, List<String>>> params,
            MultipartEntity entity) {

        for (Map.Entry<String, List<String>> param : params) {
            StringBody strBody;
            try {
                for (String value : param.getValue()) {
                    // Each value of a key becomes its own part under the same name.
                    strBody = new StringBody(value, Charset.forName("UTF8"));
                    entity.addPart(param.getKey(), strBody);
                }
            } catch (UnsupportedEncodingException e) {
                // Will never be thrown.
            }
        }
    }

    /**
     * Returns the entry set of the given params Map as a formatted string so
     * that it can be uploaded to a server.
     * 
     * @param params
     *            the entry set of a Map to be converted into a string.
     * @return the Map's content converted into a string.
     */
    private static String getParamsAsString(
            Collection<Map.Entry<String, List<String>>> params) {

        StringBuilder paramString = new StringBuilder();

        Iterator<Map.Entry<String, List<String>>> paramIterator = params.iterator();

        while (paramIterator.hasNext()) {
            Map.Entry<String, List<String>> param = paramIterator.next();
            Iterator<String> valueIterator = param.getValue().iterator();
            while (valueIterator.hasNext()) {
                String value = valueIterator.next();

                // Repeated keys are sent as key=a&key=b; order between keys follows the map.
                paramString.append(encodeURIComponent(param.getKey()))
                        .append("=").append(encodeURIComponent(value));

                if (valueIterator.hasNext()) {
                    paramString.append("&");
                }
            }

            if (paramIterator.hasNext()) {
                paramString.append("&");
            }
        }

        return paramString.toString();
    }

    /**
     * Creates a new URL that is the combination of the given URL and the given
     * params. Returns the given URL unchanged if it is badly formed.
     * 
     * @param urlString
     *            the base URL to which the params have to be appended. Not
     *            null.
     * @param params
     *            the parameters to be appended to the base URL. Not null.
     * @return the combined url string.
     */
    public static String createURLStringForGet(String urlString,
            Map<String, List<String>> params) {

        Map<String, List<String>> combinedParams = new HashMap<String, List<String>>();

        // A copy, so the caller's map is not changed.
        combinedParams.putAll(params);

        try {
            URI uri = new URI(urlString);
            List<NameValuePair> urlParams =
                    URLEncodedUtils.parse(uri, "UTF-8");

            String paramKey;

            for (NameValuePair nameValuePair : urlParams) {
                paramKey = nameValuePair.getName();

                // Explicit params win; a URL param is kept only when its name is not already
                // given, and only its first value survives.
                if (!combinedParams.containsKey(paramKey)) {

                    combinedParams.put(paramKey, new ArrayList<String>(Arrays
                            .asList(new String[] {nameValuePair.getValue()})));
                }
            }

            Uri parsedUri = Uri.parse(urlString);

            Uri.Builder uriBuilder = parsedUri.buildUpon();

            // Replaces the whole query with the merged, encoded set.
            uriBuilder.query(getParamsAsString(combinedParams.entrySet()));

            // Decoding after building undoes both the builder's and this class's escaping, so
            // reserved characters in values end up unescaped.
            urlString = Uri.decode(uriBuilder.build().toString());
        } catch (URISyntaxException e) {
            // On a bad URL the original string is returned without the params.
            log.error("badly formed Url: " +urlString, e);
        }

        return urlString;
    }

    /**
     * Gets a string representation for the data in the given InputStream.
     * 
     * @param is
     *            the InputStream whose data must be converted to a String. Not
     *            null.
     * @return the string corresponding to the data in the InputStream.
     * @throws IOException
     *             if an I/O exception occurred when reading the input.
     */
    public static String getHttpInputString(InputStream is) throws IOException {
        final int bufferSize = 4096;

        // Uses the platform default charset, not the response's declared one.
        InputStreamReader reader = new InputStreamReader(is);
        StringBuilder sb = new StringBuilder();

        int total = 0;

        try {
            char[] buffer = new char[bufferSize];
            int cur;

            while ((cur = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, cur);
                total += cur;
            }
        } catch (IOException e) {
            log.error("getHttpInputString - IOException: ", e);
            throw e;
        } finally {

            // Closing in finally releases the stream on both success and failure; a close error
            // replaces any earlier one.
            try {
                reader.close();
            } catch (IOException e) {
                log.error("getHttpInputString - IOException: ", e);
                throw e;
            }
        }

        return sb.toString();
    }

    /**
     * Gets a byte[] representation for the data in the given InputStream.
     * 
     * @param is
     *            the InputStream whose data must be converted to a byte[].
     * @return the byte[] corresponding to the data in the InputStream.
     * @throws IOException
     *             if an I/O exception occurred when reading the input.
     */
    public static byte[] getHttpInputBytes(InputStream is) throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buf = new byte[1024];

        int n;

        try {
            while (-1 != (n = is.read(buf))) {
                out.write(buf, 0, n);
            }

            byte[] retVal = out.toByteArray();

            // On a read error the stream passed in is not closed here; the caller must close it.
            out.close();

            return retVal;

        } catch (IOException e) {
            log.error("getHttpInputBytes - IOException: ", e);
            throw e;
        }
    }

    /**
     * Null is accepted and ignored.
     */
    public static void returnHttpInputStream(InputStream is) throws Exception {
        if (is != null) {
            is.close();
        }
    }



}
