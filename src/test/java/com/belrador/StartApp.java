/*
 * Drives the app in Robolectric the way a user would and records each screen it reaches:
 * MainActivity first, then drawer entries 0 through 6 in order. For each entry, if MainActivity
 * starts no other activity, MainActivity itself is recorded. Otherwise the started Intent is
 * resolved to its class, and that activity is built and set up with the main looper drained before
 * it is recorded. show prints the title and the texts gathered by collect, then saves a PNG of the
 * decor view under target/screens, named after the step.
 */
package com.belrador;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its users do, with Robolectric as its host: MainActivity, then each drawer
 * section in turn. Prints the title and the visible texts of each screen and writes a PNG of it
 * into target/screens. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The controller stays open until all seven entries are walked, so each openDrawerEntry
        // acts on the same MainActivity instance.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity activity = MainActivityTest.start(controller);
            show(activity, "start");
            for (int i = 0; i < 7; i++) {
                MainActivityTest.openDrawerEntry(activity, i);
                // getNextStartedActivity consumes the queued Intent, so each pass sees only what
                // this entry started; null means the entry changed content inside MainActivity.
                android.content.Intent started = shadowOf(activity).getNextStartedActivity();
                if (started == null) {
                    show(activity, "section" + i);
                    continue;
                }
                // asSubclass makes a target that is not an Activity fail here with a
                // ClassCastException instead of inside buildActivity.
                Class<? extends android.app.Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Activity.class);
                try (ActivityController<? extends android.app.Activity> other = Robolectric.buildActivity(type, started).setup()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    show(other.get(), "section" + i);
                }
            }
        }
    }

    private static void show(android.app.Activity screen, String name) throws Exception {
        StringBuilder texts = new StringBuilder();
        View root = screen.getWindow().getDecorView();
        collect(root, texts);
        // Uses the AppCompat action bar title when such a bar exists, and otherwise the window
        // title.
        CharSequence title = screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null
                ? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + title);
        System.out.println(texts.toString().trim());
        File dir = new File("target/screens");
        dir.mkdirs();
        // A view that is not laid out has width or height 0, which createBitmap rejects, so each
        // side is clamped to at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        // Returning here also skips the whole subtree, so text inside hidden containers is never
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
