/*
 * Resolves named service URLs from a static map that starts with built-in defaults and is
 * refreshed from DNS TXT records of one fixed name. findUrlFromDns answers at once from the map
 * when it holds a non-empty value, and it always starts a background lookup. That lookup retries,
 * parses each "key|value" record into a map and hands the map to a callback on the main thread.
 * The callback merges the map into the shared cache, then reports the URL or an error, but only if
 * no cached answer was already given, so each request gets exactly one answer.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {

    private static DnsManager instance;
    /**
     * Shared by all callers and keyed by the URL constants below; later writes overwrite earlier
     * values for the same key.
     */
    private static Map<String, String> cache = new HashMap<>();
    /**
     * The first attempt plus these retries (counter values 10 down to 0) give up to 11 lookups.
     */
    private static final int retryCount = 10;  // Maximum number of retries to perform if no answer is received

    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String SERVER_URL = "serverUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";

    private DnsManager(){}

    /**
     * The defaults reach the cache only when the singleton is first created here.
     */
    public static DnsManager getInstance(){
        if (instance == null){
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * A cache hit calls onUrlFound immediately, but the DNS refresh still runs so the cache is
     * updated for later calls.
     */
    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback){
        Boolean completionCalled = false;
        if(!TextUtils.isEmpty(cache.get(urlKey))){
            completionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        }
        // Captures whether the callback has already been answered, so the asynchronous result
        // cannot report a second time.
        final Boolean finalCompletionCalled = completionCalled;

        RefreshDnsCallback refreshCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> urls) {
                // A key whose value is empty is treated as not found.
                if(urls.containsKey(urlKey) && !TextUtils.isEmpty(urls.get(urlKey))){ // Url was found
                    // The whole refreshed map is merged, so other keys are updated too, but only
                    // when the requested key was found.
                    updateCache(urls);
                    if(!finalCompletionCalled){ // If completion already called, ignore it
                        callback.onUrlFound(urls.get(urlKey));
                    }
                }else{ // Url not found
                    if(!finalCompletionCalled){
                        // The code -2 means the device is online but the record lacks the key, and
                        // -1 means there is no connection.
                        if(NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url,urlKey,"urls.config.example"),-2);
                        }else{
                            callback.onError(context.getString(R.string.networking_noInternet_message),-1);
                        }
                    }
                }
            }
        };
        DnsSpotifyAsyncTask task = new DnsSpotifyAsyncTask(refreshCallback);
        // Only this fixed record name is queried, whatever key was asked for.
        task.execute(new Pair<Context, String>(context,"urls.config.example"));
    }

    private static void addDefaultUrlsToCache(){
        Map<String,String> urls = new HashMap<>();
        urls.put(ACCOUNT_CREATION_URL, "https://portal.example/login_site.php#creation?webViewMode=1");
        urls.put(SERVER_API_URL, "https://portal.example/gestion/api/v1");
        urls.put(SERVER_URL, "https://portal.example/");
        urls.put(SERVER_API_URL_ANONYMOUS, "https://portal.example/gestion/api/v1.1");
        urls.put(FORGET_PASSWORD_URL, "https://portal.example/oublie_login.php?webViewMode=1");
        urls.put(MEY_CLUB_URL, "https://portal.example/meyclub_autoconnect.php");
        urls.put(MY_ACCOUNT_URL, "https://portal.example/page.php?id=-200");
        updateCache(urls);
    }

    /**
     * putAll adds and overwrites keys but never removes them, so a default remains if DNS omits
     * its key.
     */
    private static void updateCache(Map<String, String> urls){
        cache.putAll(urls);
    }

    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context,String>, Void, Map<String,String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback dnsCallback){
            mRefreshDnsCallback = dnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context,String>... inputs) {
            // Only the first input pair is used.
            String query = inputs[0].second;
            if (query == null)
                return new HashMap<>();
            List<String> txtRecords = lookupForTXT(inputs[0].first, query, retryCount);
            if (txtRecords == null)
                return new HashMap<>();
            Map<String,String> output = new HashMap<>();
            for (String t : txtRecords){
                String[] elements = t.replace("\"","").split("\\|");
                if (elements.length < 1)
                    Log.e("DNS","Incorrect record format : "+t);
                else if (elements.length < 2){
                    output.put(elements[0],"");
                }else{
                    output.put(elements[0],elements[1]);
                }
            }
            return output;
        }

        @Override
        protected void onPostExecute(Map<String, String> urls) {
            super.onPostExecute(urls);
            // Runs on the main thread, after doInBackground finishes.
            mRefreshDnsCallback.onRefreshFinished(urls);
        }

        private List<String> lookupForTXT(Context context, String query, int attemptRemaining) {
            Log.i("DNS","performLookup for "+query);

            // Reject queries that are too short
            if (query.length() <= 3) {
                Log.e("DNS","error: Query must be at least 3 chars or more");
                return null;
            }

            // Build a list of entries that are returned in a List<>
            List<String> addressList = new ArrayList<>();

            // Create a cache object
            Cache cache = new Cache();
            try {
                // Create a look-up object for querying the dns for TXT records
                Lookup lookup = new Lookup(query, Type.TXT);
                SimpleResolver simpleResolver = new SimpleResolver();
                // Queries go over TCP rather than UDP.
                simpleResolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(simpleResolver);

                LookupExtKt.prepare(lookup,context);


                // Returns an array of records
                Record[] records = lookup.run();

                // run() gives null when the lookup yields no answer, so that case just leaves the
                // list empty.
                if (records != null) {
                    Log.i("DNS","Number of records found: "+(records.length));

                    // Loops through all records in response, the records are returned in an
                    // array of org.xbill.DNS.Record

                    for (Record record : records) {
                        // Output the records to the log for reference
                        Log.i("DNS",record.rdataToString());

                        // Add each record to the address list
                        addressList.add(record.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                // Display exceptions
                Log.i("DNS","TextParseException: "+e.toString());
            } catch (UnknownHostException uhe){
                Log.i("DNS","Resolver not found: "+uhe.toString());
            } catch (Exception e) {
                Log.i("DNS","UnknownException: "+e.getMessage());
            }

            // Clear the cache
            cache.clearCache();

            // An empty result, whether from no records or from a caught exception, triggers
            // another attempt until the counter reaches 0.
            if(addressList.isEmpty() && attemptRemaining>0) { // if no response yet and there are still retries remaining, performs retries
                return lookupForTXT(context, query, attemptRemaining-1);
            }

            // This list can still be empty after all retries, which leads the caller to its error
            // path.
            return addressList;
        }
    }
}
