/*
 * Builds MainActivity under Robolectric with native graphics on a fixed small xhdpi screen,
 * between Host.setUp() and Host.tearDown(). For each ViewPager page it smooth-scrolls there, draws
 * the window repeatedly while advancing the main looper, writes the last frame as a PNG, then
 * prints the page title and the visible text of that page's view tree. main lets the class run as
 * a plain program and turns the JUnit result into an exit code.
 */
package com.eldenia.voicerecorder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.eldenia.voicerecorder.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app on Robolectric, the phone's stand-in here, with Host playing the
 * phone's part. Shows each page, saves it as target/start/page-N.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only when every test passed and 1 otherwise, so a calling script can
        // check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void showPages() throws Exception {
        Host.setUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        File folder = new File("target/start");
        folder.mkdirs();
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, true);
            View root = activity.getWindow().getDecorView();
            // With the class qualifiers (360dp by 640dp at xhdpi's 2x density) the screen is 720
            // by 1280 pixels. One bitmap is reused for all frames of a page.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // Drawing is what moves the pager's scroll on, as a screen's frames would.
            for (int frame = 0; frame < 60; frame++) {
                root.draw(new Canvas(bitmap));
                // Sixty frames of 20 ms give 1.2 s of main-looper time, so the smooth scroll
                // started by setCurrentItem(page, true) can settle before the last frame is saved.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            File png = new File(folder, "page-" + page + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Page " + page + " \"" + pager.getAdapter().getPageTitle(page) + "\" (" + png + "):");
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                // Once the scroll has settled, the shown page is the child whose left edge equals
                // scrollX. With page width W and no margin, page 2 sits at 2W. The title strip is
                // also a child of the pager and is skipped so its titles are not printed as page
                // content.
                if (child.getLeft() == pager.getScrollX() && !(child instanceof android.support.v4.view.PagerTitleStrip)) {
                    print(child);
                }
            }
        }
        Host.tearDown();
    }

    /**
     * Walks the tree depth first and skips a view that is not VISIBLE together with all its
     * children. A TextView with text prints its class, a disabled mark and the text. A TextView
     * with empty text falls through to the last branch and prints only its class.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A ListView prints its row count here and then, as a ViewGroup, also has its row views
        // printed below.
        if (view instanceof ListView) {
            System.out.println("  ListView: " + ((ListView) view).getCount() + " rows");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + (view.isEnabled() ? "" : " (disabled)")
                    + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else {
            System.out.println("  " + view.getClass().getSimpleName());
        }
    }
}
