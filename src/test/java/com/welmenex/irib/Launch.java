package com.welmenex.irib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmenex.mobiletv.Saramad.R;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app the way the device does (the manifest's MAIN/LAUNCHER intent),
 * lets the splash screen open the provider screen, prints the texts on screen and writes a
 * picture of the window to target/launch.png. Run by the README's start command; it checks
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This is the intent the launcher sends, so the test starts whatever activity the manifest
        // marks MAIN/LAUNCHER.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launcher);
        System.out.println("Started " + splash.getClass().getName());

        // the splash screen's own handler opens the next screen after two seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Robolectric only records the intent the splash started. Here it is actually launched.
        Activity screen = start(shadowOf(splash).getNextStartedActivity());
        System.out.println("Started " + screen.getClass().getName());

        CollapsingToolbarLayout title = (CollapsingToolbarLayout) screen.findViewById(R.id.collapsing_toolbar);
        // the title is the app's label until the provider arrives from the server
        String label = app.getString(R.string.app_name);
        // The title must be neither empty nor the app's label, which means the provider's name has
        // arrived.
        Await.until(() -> !TextUtils.isEmpty(title.getTitle()) && !label.contentEquals(title.getTitle()));
        // Two more seconds of idling the looper let the screen's other loads land before the texts
        // and picture are taken.
        long end = System.currentTimeMillis() + 2000;
        Await.until(() -> System.currentTimeMillis() > end);

        View root = screen.getWindow().getDecorView();
        System.out.println("Title: " + title.getTitle());
        printTexts(root);
        // The qualifiers give a 360x640 dp screen at xhdpi (2x), so the window is at most 720x1280
        // px.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and target/ must already exist.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/launch.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent, so the same code starts both the launcher's activity
        // and the splash's next one. A component that is not an Activity fails in asSubclass.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // Views not shown, and everything inside them, are skipped, so only what is on screen is
        // printed.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("Text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
