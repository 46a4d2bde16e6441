package com.elmetia.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elmetia.core.ApiUrls;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.open.ElmeTia;
import com.elmetia.sdk.R;
import com.elmetia.standin.StandInServer;
import com.elmetia.widget.KTContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the example game under Robolectric against the stand-in server, taps its
 * "Community" button like a player, writes what the community window shows to
 * target/screens/community.png, then taps each tab and prints the page it shows, with a screenshot
 * of each. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleStart {

    @Test
    public void start() throws Exception {
        // start returns the running server, whose address launch hands to the SDK.
        StandInServer server = new StandInServer().start();
        try {
            ExampleGameActivity game = launch(server);
            tap(game, "Community");
            Dialog window = waitForWindow();
            System.out.println("community window: " + screenshot(window, "community"));
            ViewGroup bar = (ViewGroup) window.getWindow().getDecorView()
                    .findViewById(R.id.lanvotec_tabpage_indicator_parentview);
            // One round per child of the bar, each screenshot named by the one-based index and the
            // page's simple class name, e.g. "tab2-" followed by that name.
            for (int i = 0; i < bar.getChildCount(); i++) {
                String page = tapTab(window, i).getClass().getSimpleName();
                System.out.println("tab " + (i + 1) + ": " + page + " " + screenshot(window, "tab" + (i + 1) + "-" + page));
            }
        } finally {
            server.stop();
        }
    }

    /** Starts the example game against the stand-in, as a player's device would, and waits for the SDK. */
    public static ExampleGameActivity launch(StandInServer server) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // the game's own manifest meta-data that the analytics agents read
        Bundle metaData = new Bundle();
        metaData.putString("AppsFlyer_DevKey", "example-dev-key");
        metaData.putString("FBApplicationId", "example-facebook-app");
        android.content.pm.PackageInfo gamePackage = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        // The meta-data and version go into the package info that the package manager hands out,
        // so they must be set before the activity is built.
        gamePackage.applicationInfo.metaData = metaData;
        gamePackage.versionName = "1.0";
        ApiUrls.setServer(server.getServerAddress());
        // the outside services' hosts: the UMA log service and the tagging service
        System.setProperty("elmetia.uma.url", "http://" + server.getServerAddress() + "/app_logs");
        System.setProperty("elmetia.tagging.url", "http://" + server.getServerAddress());
        // setup takes the activity through create, start and resume, so the SDK start in onCreate
        // and the onResume call both run here.
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        // At most 500 rounds of idle, each taking up to about 5 s, until the SDK reports ready; if
        // it never does, the game is returned anyway.
        for (int i = 0; i < 500 && !KTBaseInfo.sdkReady; i++) {
            idle();
        }
        return game;
    }

    public static void tap(ExampleGameActivity game, String label) {
        // Relies on the status view sitting directly in the button layout of ExampleGameActivity.
        ViewGroup buttons = (ViewGroup) game.status.getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View child = buttons.getChildAt(i);
            // Every button whose text equals the label is clicked, not only the first; a label
            // with no button clicks nothing.
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) {
                child.performClick();
            }
        }
        idle();
    }

    /** Taps the tab at this index (0 = leftmost) as a person would and returns the page it shows. */
    public static KTContainer tapTab(Dialog window, int index) {
        ViewGroup bar = (ViewGroup) window.getWindow().getDecorView()
                .findViewById(R.id.lanvotec_tabpage_indicator_parentview);
        // a person's taps are seconds apart; the tab bar ignores taps in quick succession
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        bar.getChildAt(index).performClick();
        // Fifty idle rounds let the page switch, and any requests it starts, settle before the top
        // page is read.
        for (int j = 0; j < 50; j++) {
            idle();
        }
        return OverlayController.getPage().getTopPage();
    }

    public static Dialog waitForWindow() throws InterruptedException {
        // Waits until the SDK reports its window showing, then runs one more idle so it is drawn,
        // and returns the last dialog Robolectric recorded.
        for (int i = 0; i < 500 && !ElmeTia.isShowing(); i++) {
            idle();
        }
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Runs what is due on the main thread, waiting (at most 5 s) for the stand-in's answers on their way. */
    public static void idle() {
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so the caller can see it; the loop goes on.
                Thread.currentThread().interrupt();
            }
        } while (loading() && System.currentTimeMillis() < end);
        // A final run handles work posted by the last answer, also when the 5 s ran out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** When each request still on its way was first seen. */
    private static final java.util.Map<Object, Long> seen = new java.util.WeakHashMap<>();

    /**
     * A request to the stand-in (on this machine) has not been answered on the main thread yet; one
     * that stays unanswered for 10 s (whose answer no one waits for) is not waited for.
     */
    private static boolean loading() {
        try {
            // Reads the dispatcher's static pending map by reflection; a missing or renamed field
            // turns into an IllegalStateException.
            java.lang.reflect.Field field = com.lanvotec.net.KTNetDefaultDispatcher.class.getDeclaredField("pending");
            field.setAccessible(true);
            long now = System.currentTimeMillis();
            for (Object request : ((java.util.Map<?, ?>) field.get(null)).values()) {
                // seen holds weak keys, so finished requests can drop out; the first call stores
                // the time a request was seen and later calls keep it.
                Long first = seen.computeIfAbsent(request, r -> now);
                if (String.valueOf(((com.lanvotec.net.KTNetRequest) request).getUrl()).startsWith("http://127.0.0.1")
                        && now - first < 10000) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static File screenshot(Dialog window, String name) throws Exception {
        View decor = window.getWindow().getDecorView();
        // A window not yet laid out has width and height 0, so 480 by 800 is used instead.
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory of the test run.
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return png;
    }
}
