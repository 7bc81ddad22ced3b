/*
 * Holds the downloaded file or null, a user message, and a search flag.
 */
package com.garvimex;

import java.nio.file.Path;

record MusicSearchResult(Path track, String message, boolean searchedLocalFolder) {
}
