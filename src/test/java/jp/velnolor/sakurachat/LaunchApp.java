package jp.velnolor.sakurachat;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * "Starts" the app the way the launcher does (MAIN/LAUNCHER activity from the manifest) inside
 * Robolectric, against the replacement server, and renders its window to a PNG with native graphics.
 * Not matched by Surefire's default includes; run it with:  mvn -q test -Dtest=LaunchApp
 * Options: -Dlaunch.out=path.png (default target/launch.png), -Dlaunch.tab=1 (select the second tab),
 * -Dlaunch.port=N (the replacement server's port, default a free one).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        backend.BackendServer server = backend.BackendServer.start(Integer.getInteger("launch.port", 0));
        System.setProperty("sakurachat.server", server.baseUrl());   // the app's server setting
        TestSupport.installManifestProviders();   // as a device does before the first Activity
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", intent);
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);

        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup()) {
            Activity activity = controller.get();
            shadowOf(Looper.getMainLooper()).idle();
            int tab = Integer.getInteger("launch.tab", 0);
            if (tab > 0) {
                ((com.google.android.material.tabs.TabLayout) activity.findViewById(
                        activity.getResources().getIdentifier("tabLayout", "id", ctx.getPackageName()))).getTabAt(tab).select();
                shadowOf(Looper.getMainLooper()).idle();
            }

            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));

            File out = new File(System.getProperty("launch.out", "target/launch.png")).getAbsoluteFile();
            out.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("Launched " + cls.getName() + ": " + bitmap.getWidth() + "x" + bitmap.getHeight()
                    + " px rendered to " + out + " (" + System.getProperty("os.arch") + ")");
        } finally {
            server.close();
        }
    }
}
