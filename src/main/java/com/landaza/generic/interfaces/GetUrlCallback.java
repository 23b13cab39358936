/*
 * Callback for one key's lookup: a URL, or a message with a code.
 */
package com.landaza.generic.interfaces;

public interface GetUrlCallback {
    void onUrlFound(String url);
    void onError(String message, int code);
}
