package com.melvirex.dragonoverseer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the manifest's launcher activity under Robolectric as the host would, lets
 * it run a few seconds, prints the text the screen shows and saves target/screens/<Activity>.png.
 * Run by ./start (its name is not one surefire runs by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
        // Matches only an activity element whose name attribute comes straight after "<activity"
        // and whose first child is an intent-filter that opens with the MAIN action. find() takes
        // the first such element in file order.
        Matcher m = Pattern.compile("<activity\\s+android:name=\"([^\"]+)\"[^>]*>\\s*<intent-filter>\\s*"
                + "<action android:name=\"android.intent.action.MAIN\"").matcher(manifest);
        if (!m.find()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        // Class.forName needs the fully qualified class name. asSubclass throws if the class is
        // not an Activity.
        Class<? extends Activity> launcher = Class.forName(m.group(1)).asSubclass(Activity.class);
        TestSupport.host(System.getProperty("serverhost", "127.0.0.1"));

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher).setup();
        controller.windowFocusChanged(true);
        TestSupport.run(6000);
        View root = controller.get().getWindow().getDecorView();
        System.out.println("== " + launcher.getSimpleName() + " shows:");
        printTexts(root);

        // A view not yet laid out reports width or height 0, and createBitmap rejects 0, so each
        // side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + launcher.getSimpleName() + ".png");
        // Creates target/screens if it is missing, so the FileOutputStream can open the file.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== saved " + out);
    }

    /**
     * Walks the tree depth first in child order. A view that is not VISIBLE is skipped with all
     * its children, so text under a hidden parent is never printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
