/*
 * Decides whether a URL's host appears in an ad filter list read line by line from the
 * "adfilter.txt" asset. Creating an instance starts a background thread that fills the shared
 * static filter set and sets loaded when it is done. Until then, or while the "adBlockPref"
 * preference is off, isBlocked answers false. A check takes the host from extractHost, matches it
 * and its parent domains against the set, and memoizes the answer per host in a static map.
 */
package com.evletro.beaverbrowser.support;

import android.content.Context;
import android.content.res.AssetManager;

import com.evletro.beaverbrowser.MainApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AdBlocker {
    static final Set<String> filters = new HashSet<String>();
    static boolean loaded = false;
    private static Map<String, Boolean> cache = new HashMap<String, Boolean>();

    public AdBlocker(final Context context) {
        // Load the filter list in the background unless it is already loaded
        if (!loaded) {
            new Thread(new Runnable() {
                public final void run() {
                    AssetManager manager = context.getAssets();
                    // The stream and its readers are closed when the try ends.
                    try (InputStream stream = manager.open("adfilter.txt");
                         InputStreamReader reader = new InputStreamReader(stream);
                         BufferedReader buffreader = new BufferedReader(reader)) {
                        String line;

                        for (line = buffreader.readLine(); line != null; line = buffreader.readLine())
                            filters.add(line);

                        // Set only after the whole file has been read; an IOException leaves it
                        // false, so nothing is blocked and a later construction reads the file
                        // again.
                        loaded = true;
                    } catch (IOException ignore) {
                    }
                }
            }).start();
        }
    }

    public static boolean isBlocked(String url) {
        boolean blocked = false;
        if (MainApplication.browserPrefs.getBoolean("adBlockPref", false) && loaded) {

            String host;
            try {
                host = AdBlocker.extractHost(url);
            } catch (URISyntaxException e) {
                return blocked;
            }

            // Negative answers are cached too, so each distinct host is matched once; the cache is
            // never cleared.
            if (!cache.containsKey(host)) {
                blocked = matchesFilter(host);
                cache.put(host, blocked);
            } else {
                blocked = cache.get(host);
            }
        }
        return blocked;
    }

    /**
     * Walks up the domain: for "ads.example.com" the full host is looked up, then "example.com",
     * which has a single dot and ends the recursion. A dotless host such as "localhost" is looked
     * up as it is, and an empty string never matches.
     */
    private static boolean matchesFilter(String url) {
        boolean matchFound = false;

        if (!url.isEmpty()) {
            int first = url.indexOf(".");

            // If the host contains only one dot, check if filters contain it
            if (first + 1 < url.length() && url.indexOf(".", first + 1) == -1)
                matchFound = filters.contains(url);
            else if (first >= 0)
                // Check the host, then again with its first label stripped
                matchFound = (filters.contains(url)) || (first + 1 < url.length() && matchesFilter(url.substring(first + 1)));
        }
        return matchFound;
    }

    public static String extractHost(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String host = uri.getHost();
        if (host != null) {
            if (host.startsWith("www.")) {
                url = host.substring(4);
            } else {
                url = host;
            }
        }
        return url;
    }
}
