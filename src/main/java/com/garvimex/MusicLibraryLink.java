package com.garvimex;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

record MusicLibraryLink(URI endpoint, String accessKey) {
    private static final String PREFIX = "jymb-link://";

    MusicLibraryLink {
        if (endpoint == null
                || !("http".equalsIgnoreCase(endpoint.getScheme()) || "https".equalsIgnoreCase(endpoint.getScheme()))
                || endpoint.getHost() == null) {
            throw new IllegalArgumentException("Music Link address must use http or https.");
        }
        // The key must be at least 24 characters long, measured before trimming, and is then
        // stored trimmed.
        if (accessKey == null || accessKey.isBlank() || accessKey.length() < 24) {
            throw new IllegalArgumentException("Music Link address is missing its private access key.");
        }
        accessKey = accessKey.trim();
    }

    static MusicLibraryLink parse(String value) {
        // Returns null for text that is not a link address at all; malformed link addresses throw
        // instead.
        if (value == null || !value.trim().toLowerCase(Locale.ROOT).startsWith(PREFIX)) {
            return null;
        }
        String encoded = value.trim().substring(PREFIX.length());
        int split = encoded.indexOf('/');
        if (split <= 0 || split == encoded.length() - 1) {
            throw new IllegalArgumentException("That Music Link address is incomplete.");
        }
        String hostAndPort = encoded.substring(0, split);
        String key = encoded.substring(split + 1).trim();
        try {
            // The scheme is always http here, whatever scheme setupAddress started from.
            URI linkEndpoint = new URI("http://" + hostAndPort);
            return new MusicLibraryLink(linkEndpoint, key);
        } catch (URISyntaxException exception) {
            throw new IllegalArgumentException("That Music Link address is not valid.", exception);
        }
    }

    static MusicLibraryLink fromConfigValue(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // Splits at the last "|", so the key cannot contain one. Bad saved values return null
        // rather than throwing.
        int split = value.lastIndexOf('|');
        if (split <= 0 || split == value.length() - 1) {
            return null;
        }
        try {
            return new MusicLibraryLink(URI.create(value.substring(0, split)), value.substring(split + 1));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    String toConfigValue() {
        return endpoint.toString() + "|" + accessKey;
    }

    String setupAddress() {
        String hostAndPort = endpoint.getAuthority();
        return PREFIX + hostAndPort + "/" + accessKey;
    }
}
