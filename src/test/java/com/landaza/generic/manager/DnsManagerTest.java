/*
 * Robolectric tests of DnsManager's key lookup against a local jnamed server. Each test resets the
 * singleton and its static cache, so every test starts from the built-in defaults. A lookup
 * answers at once from cached or default values and queues a background refresh. finishRefresh
 * drains that refresh and the main-thread callbacks it posts. The tests check that published
 * values replace defaults, that missing or blank keys give code -2, and that with no network the
 * code is -1.
 */
package com.landaza.generic.manager;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.tools.jnamed;

/** Runs DnsManager against the DNS stand-in of stubs/ (dnsjava's jnamed on 127.0.0.1:10053). */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    /**
     * Static so that one server serves the whole test JVM; the null check in setup starts it only
     * once.
     */
    private static jnamed dnsServer;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Records every callback in call order, so a single-element list proves exactly one answer was
     * delivered.
     */
    private static class Answers implements GetUrlCallback {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onUrlFound(String url) {
            calls.add(url);
        }

        @Override
        public void onError(String message, int code) {
            calls.add(code + " " + message);
        }
    }

    @Before
    public void startAppWithDnsStandIn() throws Exception {
        if (dnsServer == null) {
            dnsServer = new jnamed("stubs/jnamed.conf");
            // Setting dns.server and then calling ResolverConfig.refresh makes dnsjava's default
            // resolver query the local server on port 10053.
            System.setProperty("dns.server", "127.0.0.1:10053");
            ResolverConfig.refresh();
        }
        Field instance = DnsManager.class.getDeclaredField("instance"); // a new app process: defaults only
        instance.setAccessible(true);
        instance.set(null, null);
        // Values cached by an earlier test would otherwise leak into this one; if either field is
        // renamed in DnsManager, getDeclaredField throws NoSuchFieldException.
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new HashMap<String, String>());
    }

    /** Waits, bounded, until the TXT refreshes started so far have run and reported on the main thread. */
    private static void finishRefresh() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks in submission order, so the latch opens only after every
        // refresh queued earlier has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Fails the test rather than hanging if a refresh stalls.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // Delivers callbacks the refreshes posted to the main looper, which Robolectric holds
        // until idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> find(String key) throws InterruptedException {
        Answers answers = new Answers();
        DnsManager.getInstance().findUrlFromDns(context, key, answers);
        finishRefresh();
        return answers.calls;
    }

    /**
     * Expected code -2 text, formatted from the resource with the key and the queried domain.
     */
    private String missingUrl(String key) {
        return "-2 " + context.getString(R.string.dns_missing_url, key, "urls.config.example");
    }

    @Test
    public void defaultAnswersAtOnceThenThePublishedValueReplacesIt() throws Exception {
        Answers answers = new Answers();
        DnsManager.getInstance().findUrlFromDns(context, DnsManager.SERVER_API_URL, answers);
        // Asserted before finishRefresh, so it shows the default arrives synchronously.
        assertEquals(singletonList("https://portal.example/gestion/api/v1"), answers.calls);
        finishRefresh();
        // A fresh lookup after the refresh sees the cached published value.
        assertEquals(singletonList("https://api.portal.example/v2"), find(DnsManager.SERVER_API_URL));
        assertEquals(singletonList("https://portal.example/"), find(DnsManager.SERVER_URL)); // a default DNS omits stays
    }

    @Test
    public void keyPublishedOnlyInDnsAnswersWithItsValue() throws Exception {
        assertEquals(singletonList("https://support.portal.example/"), find("supportUrl"));
    }

    @Test
    public void missingOrBlankKeyIsReportedAsMissingOnlineAndAsNoInternetOffline() throws Exception {
        assertEquals(singletonList(missingUrl("nowhereUrl")), find("nowhereUrl"));
        find("supportUrl"); // the published records, blankUrl among them, are now cached
        assertEquals(singletonList(missingUrl("blankUrl")), find("blankUrl"));

        // Clearing the shadow's active network info takes the device offline for the next lookup.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The same missing key now reports code -1 with the no-internet message instead of -2.
        assertEquals(singletonList("-1 " + context.getString(R.string.networking_noInternet_message)), find("nowhereUrl"));
    }
}
