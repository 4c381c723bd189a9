/*
 * Launches MainActivity under Robolectric with native graphics on a 360x640 dp xhdpi screen.
 * Before that it starts the local API server and gives the package manager a front camera and a
 * microphone. It then drains the main looper and prints the text of each visible, non-empty
 * TextView in view-tree order. It also renders the decor view into a PNG under target. The server
 * is stopped at the end, except when an earlier step throws.
 */
package com.qualator;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualator.activity.MainActivity;
import com.qualator.api.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: MainActivity launched under Robolectric, on a phone with a front camera and a
 * microphone, with the API stand-in running. Prints the texts on the screen and saves a
 * screenshot to target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.startForApp();
        System.out.println("API stand-in at " + System.getProperty(ApiServer.URL_PROPERTY));
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Both features are set before the activity is built, because MainActivity checks them
        // when it starts and otherwise shows a missing-hardware toast, as LaunchTest asserts.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Draining the main looper lets posted work and layout finish, so the printed texts and
        // the screenshot show the settled screen.
        shadowOf(getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(screen);

        // The bitmap takes the decor view's laid-out size; the quality value 100 is ignored for
        // PNG, which is lossless.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        server.stop();
    }

    private static void print(View view) {
        // A view that is hidden, or has no visible area on screen, is skipped together with its
        // whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
