/*
 * Callback receiving the key-to-URL map once a refresh completes.
 */
package com.landaza.generic.interfaces;

import java.util.Map;

public interface RefreshDnsCallback {
    void onRefreshFinished(Map<String, String> urls);
}
