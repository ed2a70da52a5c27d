/*
 * Runs the app headless once: main starts StandIn, runs the test below through JUnitCore and exits
 * 1 if it failed, and the test builds MainActivity under Robolectric, waits via
 * StandIn.idle(3000), saves the drawn window as a PNG and prints its visible texts.
 */
package com.syberia.alyaqeen.alyaqeen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syberia.alyaqeen.alyaqeen.main.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric hosts MainActivity against the stand-in server for a few seconds, then
 * the window goes to target/start.png and its texts to the console.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) throws Exception {
        StandIn.start();
        int failures = new JUnitCore().run(StartApp.class).getFailureCount();
        // The exit status is 0 only when no test failed, so a calling script can check the run.
        System.exit(failures == 0 ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // setup() carries the activity through create, start and resume to visible, so its window
        // is attached before it is drawn.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.idle(3000);

        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on the decor view having
        // been measured, and NATIVE graphics mode lets draw() render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream creates no folders,
        // so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // INVISIBLE and GONE both end the walk here, so the children of a hidden group are skipped
        // even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        // Subclasses such as Button also count as TextView here, and empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
