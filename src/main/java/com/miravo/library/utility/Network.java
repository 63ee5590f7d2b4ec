/*
 * Splits a custom-scheme URL into its command, the text between "://" and the first "?", and a map
 * of its query arguments, each key and value URL-decoded as UTF-8.
 */
package com.miravo.library.utility;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Network {

    private Network() { }

    /** The command of a custom URL: "open-internal-site" for "app://open-internal-site?url=...". */
    public static String parseURLCommand(String url) {
        try { General.Log.v(); } catch (Exception e) { }
        if (url == null || url.isEmpty()) {
            return null;
        }
        int start = url.indexOf("://");
        // Without "://" the command starts at index 0, so "open?x=1" gives "open".
        start = (start < 0) ? 0 : start + 3;
        int end = url.indexOf('?', start);
        return url.substring(start, (end < 0) ? url.length() : end);
    }

    public static Map<String, String> parseAndDecodeURLArguments(String url) {
        try { General.Log.v(); } catch (Exception e) { }
        Map<String, String> arguments = new HashMap<String, String>();
        // A null URL, or one without "?", gives an empty map rather than null.
        int query = (url == null) ? -1 : url.indexOf('?');
        if (query < 0) {
            return arguments;
        }
        for (String pair : url.substring(query + 1).split("&")) {
            // Split at the first '=' only: decoded values may hold their own.
            int equals = pair.indexOf('=');
            String key = (equals < 0) ? pair : pair.substring(0, equals);
            String value = (equals < 0) ? "" : pair.substring(equals + 1);
            // Empty keys, as from "?&a=1" or "?=x", are dropped; a repeated key keeps its last
            // value.
            if (!key.isEmpty()) {
                arguments.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return arguments;
    }
}
