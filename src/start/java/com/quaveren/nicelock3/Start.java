/*
 * Runs MainActivity inside Robolectric as a runnable program and records what it shows. The main
 * method hands the start test to JUnit. That test installs Picasso's provider, builds the activity
 * from a launcher intent and advances the main looper. It then walks the window's view tree to
 * print visible texts and draws the tree into a bitmap. Each dialog still showing is printed and
 * drawn centred on top of the same bitmap, and the image is saved as a PNG.
 */
package com.quaveren.nicelock3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start on this machine, not a test: Robolectric is the Android host here. Launches
 * MainActivity as the launcher would, lets it run for a moment, prints the texts on the screen
 * and writes the screenshot target/start.png. The stand-ins read the sample data that the
 * system properties nicelock.firestore.file and nicelock.remoteconfig.file name (see pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /**
     * Exits with 0 only when JUnit reports that every test passed, so a caller can read the
     * outcome from the exit status; each failure's stack trace goes to standard error first.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // A device installs the providers that the manifest declares before the app starts.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.quaveren.nicelock3", MainActivity.class.getName());
        // setup() takes the activity through create, start, resume and visible, the same sequence
        // a launch produces, and get() returns that instance.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Advances the main looper's clock by three seconds and runs whatever is posted within
        // that span, so delayed and asynchronous work can settle before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View screen = activity.getWindow().getDecorView();
        System.out.println("== Screen");
        printTexts(screen);
        // The class qualifiers give a 360 by 640 dp display at xhdpi, which is twice the base
        // density, so the screen is 720 by 1280 pixels; the bitmap takes the decor view's measured
        // size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // The list can hold dialogs that were shown and later closed, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View dialogView = dialog.getWindow().getDecorView();
                System.out.println("== Dialog");
                printTexts(dialogView);
                // Fills the whole screen drawing with this colour before the dialog goes on top,
                // so the dialog stands apart from the activity below it.
                canvas.drawColor(0x99000000);
                // save and restore bracket the translation, so the next dialog starts again from
                // the screen's origin.
                canvas.save();
                // Centres the dialog window on the screen: with a 720 pixel screen and a 600 pixel
                // wide dialog the shift is (720 - 600) / 2 = 60.
                canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
                // The first child of the content frame is the dialog's own panel; its position
                // inside the dialog window, read next, places a white backing exactly under it.
                View panel = ((ViewGroup) dialogView.findViewById(android.R.id.content)).getChildAt(0);
                int[] at = new int[2];
                panel.getLocationInWindow(at);
                Paint white = new Paint();
                white.setColor(Color.WHITE);
                canvas.drawRect(at[0], at[1], at[0] + panel.getWidth(), at[1] + panel.getHeight(), white);
                dialogView.draw(canvas);
                canvas.restore();
            }
        }
        // The path is relative to the working directory, and opening the stream throws when the
        // target directory does not exist.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Prints depth first in child order. isShown is false when the view or any ancestor is hidden,
     * so a hidden subtree is skipped whole. Buttons are TextViews too, so their labels print as
     * well, and empty texts are left out.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
