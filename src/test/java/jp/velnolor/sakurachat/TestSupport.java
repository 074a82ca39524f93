package jp.velnolor.sakurachat;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The replacement server, manifest providers, the device id, a camera app, library statics reset, main-looper wait. */
public final class TestSupport {
    private TestSupport() {}

    /** Starts the replacement server on a free loopback port and points the app's server setting at it. */
    public static BackendServer startServer() throws Exception {
        BackendServer server = BackendServer.start(0);
        System.setProperty("sakurachat.server", server.baseUrl());
        return server;
    }

    /** The device's ANDROID_ID, as a second phone would have another one. */
    public static void setAndroidId(String id) {
        Context ctx = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** A camera app on the phone: ACTION_IMAGE_CAPTURE resolves to it. */
    public static void installCameraApp() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * Robolectric does not create the manifest's content providers at startup (a device does, before
     * Application.onCreate). Picasso gets its Context from PicassoProvider.
     */
    @SuppressWarnings("unchecked")
    public static void installManifestProviders() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        if (info.providers == null) return;
        for (ProviderInfo p : info.providers) {
            Class<? extends ContentProvider> cls = (Class<? extends ContentProvider>) Class.forName(p.name);
            Robolectric.buildContentProvider(cls).create(p);   // the manifest's ProviderInfo (FileProvider checks its flags)
        }
    }

    /**
     * Library singletons outlive Robolectric's per-test reset, while each test gets a fresh Application and
     * data directory. androidx FileProvider caches its roots per authority in a static map.
     */
    public static void resetLibraryStatics() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        synchronized (cache.get(null)) { ((java.util.Map<?, ?>) cache.get(null)).clear(); }
    }

    /**
     * Runs the main looper until cond holds or timeoutMs (wall time) passes; returns cond's last value.
     * Each round also advances Robolectric's clock by 20 ms: background HandlerThreads (Picasso's dispatcher)
     * use delayed messages that only become due when the (fake) SystemClock moves.
     */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return cond.getAsBoolean();
    }
}
