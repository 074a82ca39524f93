/*
 * Exercises Page_point against a local BackendServer and a bound billing service. setUp starts the
 * server, fixes the device id to ME and resets statics before each test, and tearDown closes the
 * server. TestStore answers the page's buy, purchase-list and consume calls and records what was
 * asked. bindStore must run before the page is built so that the page's bindService reaches that
 * store. Balances are read both from the page's text and from the server's point endpoints,
 * polling with until because the page updates them asynchronously.
 */
package jp.velnolor.sakurachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import jp.velnolor.sakurachat.page.Page_point;

/** The point page: balance, the four purchases through in-app billing, the transfer mail. */
@RunWith(RobolectricTestRunner.class)
public class PointJobsTest {
    /**
     * The device id every test runs as; server balances are keyed by it, and the store checks that
     * each developer payload starts with it.
     */
    static final String ME = "point-me";
    /**
     * Purchase buttons in SKU order, so BUTTONS[i] buys the i-th of sakura_1000 to sakura_10000.
     */
    static final int[] BUTTONS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4};

    BackendServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.setAndroidId(ME);
        TestSupport.installManifestProviders();
        TestSupport.resetLibraryStatics();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** A store that takes payments (tests only): getBuyIntent answers `answer`; paid items stay owned until consumed. */
    class TestStore extends IInAppBillingService.Stub {
        /**
         * Response code that getBuyIntent returns: 0 opens a purchase screen, while 1 and 7 are
         * refusals the page must treat as no sale.
         */
        int answer = 0;
        /**
         * Each SKU/type pair asked for, in order, so tests can check which button asked for which
         * item.
         */
        final List<String> asked = new ArrayList<>();
        /**
         * Insertion-ordered, so getPurchases lists purchases oldest first.
         */
        final Map<String, String> owned = new LinkedHashMap<>();   // purchaseToken -> purchase data
        /**
         * Counter behind unique purchase tokens, so each pay call adds a separate owned entry.
         */
        int paid;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            asked.add(sku + "/" + type);
            // Fails the test unless the page tags every purchase request with a payload starting
            // with this device's id.
            assertTrue(developerPayload.startsWith(ME));
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", answer);
            if (answer == 0) {
                // Only a successful answer carries a BUY_INTENT; the page launches it as an intent
                // sender, which the tests detect through getLastIntentSenderRequest.
                b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0,
                        new Intent("store.BUY").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
            }
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            // Reports every owned purchase, including ones never consumed, so the page can see old
            // purchases too.
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Returns 0 when the token was owned and is now removed; an unknown or already
            // consumed token gets 8, so a second consume of the same token fails.
            return owned.remove(purchaseToken) != null ? 0 : 8;
        }

        /** The purchase screen took the payment: the item is owned, its data goes back to the app. */
        Intent pay(String sku) throws Exception {
            // Tokens run token-1, token-2, and so on.
            String token = "token-" + (++paid);
            String data = new JSONObject().put("productId", sku).put("purchaseToken", token).toString();
            owned.put(token, data);
            // The result Intent the page receives in onActivityResult, holding the same purchase
            // data the store now owns.
            return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data);
        }
    }

    /** What Page_point's bindService gets from here on. */
    <T extends IInAppBillingService.Stub> T bindStore(T store) {
        // Routes the page's bind to the com.android.vending billing action to this store, so every
        // Page_point built afterwards talks to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), store);
        return store;
    }


    @Test
    public void balance_fromServerForThisDevice() throws Exception {
        get("point/add.php?android_id=" + ME + "&point=750");
        get("point/add.php?android_id=someone-else&point=99");
        // from the main screen's menu
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_point);
        // Builds the page from what the menu click started, which checks that the menu opens
        // Page_point.
        Page_point page = Robolectric.buildActivity(Page_point.class, ProfileJobsTest.started(main, Page_point.class)).setup().get();
        assertEquals(app.getString(R.string.page_point_title), page.getSupportActionBar().getTitle());
        // Shows 750: only this device's credit counts, and the 99 added for another id does not.
        assertTrue(until(() -> balanceText(page).equals("ポイント : 750ポイント")));
        // The page also shows this device's id.
        assertEquals(ME, text(page, R.id.text40));
    }

    @Test
    public void purchase_withoutPaidStore_creditsNothing() throws Exception {
        get("point/add.php?android_id=" + ME + "&point=300");
        // as the app runs here: no store to bind, the balance still shows
        Page_point page = Robolectric.buildActivity(Page_point.class).setup().get();
        assertTrue(until(() -> balanceText(page).equals("ポイント : 300ポイント")));
        // With nothing bound, every click must open no purchase screen.
        for (int id : BUTTONS) page.findViewById(id).performClick();
        assertNull(shadowOf(page).getLastIntentSenderRequest());

        // the billing stand-in bound as the store: it answers unpaid
        bindStore(new IInAppBillingService.Stub());
        // With a bare Stub bound, the clicks still open no purchase screen.
        Page_point unpaid = Robolectric.buildActivity(Page_point.class).setup().get();
        for (int id : BUTTONS) unpaid.findViewById(id).performClick();
        assertNull(shadowOf(unpaid).getLastIntentSenderRequest());
        // A condition that never holds makes this a fixed 300 ms pause, giving any stray credit
        // request time to reach the server before the balance is checked.
        TestSupport.waitFor(() -> false, 300);
        assertEquals("300", get("point/now.php?android_id=" + ME));
        assertEquals("ポイント : 300ポイント", balanceText(unpaid));
    }

    @Test
    public void purchase_paidStore_consumesAndCreditsEachSku() throws Exception {
        TestStore store = bindStore(new TestStore());
        ActivityController<Page_point> c = Robolectric.buildActivity(Page_point.class).setup();
        Page_point page = c.get();
        assertTrue(until(() -> balanceText(page).equals("ポイント : 0ポイント")));

        String[] skus = {"sakura_1000", "sakura_3000", "sakura_5000", "sakura_10000"};
        // Running totals after each buy: the differences give each SKU's credit, for example 4150
        // - 1000 = 3150 for sakura_3000, then 5500 and 12000.
        int[] totals = {1000, 4150, 9650, 21650};
        for (int i = 0; i < 4; i++) {
            page.findViewById(BUTTONS[i]).performClick();
            assertEquals(skus[i] + "/inapp", store.asked.get(i));
            ShadowActivity.IntentSenderRequest req = shadowOf(page).getLastIntentSenderRequest();
            // The page starts the purchase screen with request code 1001, and its result must come
            // back under the same code.
            assertEquals(1001, req.requestCode);
            shadowOf(page).callOnActivityResult(1001, Activity.RESULT_OK, store.pay(skus[i]));
            // After a paid result the page consumes the purchase at once, so the store owns
            // nothing before the next click.
            assertTrue(store.owned.isEmpty());
            String want = String.valueOf(totals[i]);
            assertTrue(until(() -> balanceText(page).equals("ポイント : " + want + "ポイント")));
            assertEquals(want, get("point/now.php?android_id=" + ME));
        }
        c.destroy();
        // Destroying the page must unbind its one billing connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void transferMail_carriesThisDeviceId() throws Exception {
        Page_point page = Robolectric.buildActivity(Page_point.class).setup().get();
        page.findViewById(R.id.button5).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@mail.example", mail.getDataString());
        assertEquals("ポイント移行について", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body must carry the device id line so that the transfer can be matched to this
        // device.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("スマホID：" + ME + "\n"));
    }


    @Test
    public void purchase_cancelledOrAlreadyOwned_creditsNothing() throws Exception {
        TestStore store = bindStore(new TestStore());
        Page_point page = Robolectric.buildActivity(Page_point.class).setup().get();
        assertTrue(until(() -> balanceText(page).equals("ポイント : 0ポイント")));

        // the store refuses at once: cancelled (1) or already owned (7); no purchase screen opens
        store.answer = 1;
        page.findViewById(R.id.button1).performClick();
        store.answer = 7;
        // Leaves a purchase owned but unconsumed, as if an earlier sale had never been credited.
        store.pay("sakura_3000");   // an earlier purchase never consumed
        page.findViewById(R.id.button2).performClick();
        assertNull(shadowOf(page).getLastIntentSenderRequest());
        // Both refusals still asked the store once each, yet no screen opened and the old purchase
        // is still owned.
        assertEquals(2, store.asked.size());
        assertEquals(1, store.owned.size());

        // the purchase screen opens, then the user backs out
        store.answer = 0;
        page.findViewById(R.id.button3).performClick();
        assertNotNull(shadowOf(page).getLastIntentSenderRequest());
        // A cancelled result carrying response code 1 must credit nothing and leave the owned
        // purchase unconsumed.
        shadowOf(page).callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        TestSupport.waitFor(() -> false, 300);
        assertEquals("0", get("point/now.php?android_id=" + ME));
        assertEquals(1, store.owned.size());

        // the next paid purchase consumes everything owned but credits only the SKU just bought
        page.findViewById(R.id.button4).performClick();
        shadowOf(page).callOnActivityResult(1001, Activity.RESULT_OK, store.pay("sakura_10000"));
        // 12000 is only sakura_10000's credit: the older sakura_3000 purchase is consumed too, but
        // its 3150 is not added.
        assertTrue(until(() -> balanceText(page).equals("ポイント : 12000ポイント")));
        assertTrue(store.owned.isEmpty());
        assertEquals("12000", get("point/now.php?android_id=" + ME));
    }


    /**
     * Polls cond for up to 10 seconds and returns whether it became true, since balance updates
     * arrive asynchronously.
     */
    static boolean until(java.util.function.BooleanSupplier cond) throws InterruptedException {
        return TestSupport.waitFor(cond, 10000);
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static String balanceText(Activity a) { return text(a, R.id.text10); }

    /**
     * Fetches a path relative to the server's baseUrl and returns the trimmed UTF-8 body; any
     * failure is rethrown unchecked, so tests need no catch.
     */
    String get(String path) {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
