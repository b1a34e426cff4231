/*
 * Runs the app's launcher activity in Robolectric for 20 s of wall-clock time and builds every
 * activity it starts along the way. Afterwards it prints the visible buttons and texts of the
 * launcher screen, lists the other activities, and renders the screen into a PNG. runHost is the
 * body of the loop: it advances the main looper 50 ms, builds each newly started activity, and
 * tears down those that have finished. NATIVE graphics mode makes draw render real pixels into the
 * bitmap.
 */
package selmerel.live.cricket.scores.bdcrictime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;


import com.pridatec.android.sdk.activities.SingleBotActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localbackend.LocalBackend;

/**
 * The app's start under Robolectric as its Android host (README: mvn -q test -Dtest=StartApp): the
 * local backend, the Application, the launcher activity and whatever activities the app starts,
 * then what the screen shows, printed and saved as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @BeforeClass
    public static void startBackend() throws Exception {
        LocalBackend.start();
    }

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SingleBotActivity.class);
        ActivityController<SingleBotActivity> main = Robolectric.buildActivity(SingleBotActivity.class, launcher).setup();

        List<ActivityController<? extends Activity>> others = new ArrayList<>();
        // Each pass idles the looper for 50 ms of its clock and then sleeps 50 ms, giving
        // background threads time to post their results.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            runHost(others);
            Thread.sleep(50);
        }

        SingleBotActivity activity = main.get();
        System.out.println("=== screen: " + activity.getClass().getSimpleName());
        // The activity may have no support action bar, in which case the toolbar line is left out.
        if (activity.getSupportActionBar() != null) {
            System.out.println("toolbar: " + activity.getSupportActionBar().getTitle());
        }
        print(activity.getWindow().getDecorView());
        for (ActivityController<? extends Activity> other : others) {
            System.out.println("started before: " + other.get().getClass().getSimpleName()
                    + (other.get().isFinishing() ? " (finished)" : ""));
        }

        View root = activity.getWindow().getDecorView().getRootView();
        // createBitmap rejects a width or height of zero, which a view that was never laid out
        // reports; the minimum of 1 avoids that.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory the tests run from.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    /** Runs the main looper and starts each activity the app asked for, as Android would. */
    private static void runHost(List<ActivityController<? extends Activity>> started) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent next;
        // getNextStartedActivity removes each intent it returns, so this loop drains exactly the
        // starts made since the last pass.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Implicit intents without a component are skipped and never built here.
            if (next.getComponent() == null) {
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                started.add(Robolectric.buildActivity(type, next).setup());
            } catch (ClassNotFoundException e) {
                // The named class is not on the test classpath, so this start is reported and left
                // out.
                System.out.println("not an activity of this app: " + next);
            }
        }
        for (ActivityController<? extends Activity> controller : started) {
            // isDestroyed keeps an activity from being paused, stopped and destroyed a second time
            // on later passes.
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    private static void print(View view) {
        // An INVISIBLE or GONE view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button extends TextView, so it must be tested first; a button is printed even when its
        // text is empty.
        if (view instanceof Button) {
            System.out.println("button: " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
