/*
 * Runs the app as a user would and saves a screenshot of each screen. It starts the stub backend,
 * builds MainActivity, taps each tab in turn and settles, then saves the window as
 * "index-FragmentClass". Back on the first tab, menu item 0 opens the language dialog, which is
 * shot from its own window. NATIVE graphics mode makes drawing produce real pixels.
 */
package eu.toa.toaeurope;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import de.seltatec.android.view.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app as a user starts it: the stub backend on 127.0.0.1:8765, the launcher activity, a tap on each tab
 * and the language entry; a screenshot of each screen goes to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {

    @Test
    public void start() throws Exception {
        TestBackend.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout tabs = activity.findViewById(R.id.layout_main_tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).performClick();
            TestBackend.settle();
            shoot(activity.getWindow().getDecorView().getRootView(), i + "-" + activity.getCurrentFragment().getClass().getSimpleName());
        }
        tabs.getChildAt(0).performClick();
        TestBackend.settle();
        shadowOf(activity).clickMenuItem(0);
        TestBackend.settle();
        // the language dialog is a window of its own
        DialogFragment language = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogLanguage");
        // The dialog is drawn from its own decor view, because it does not appear in the
        // activity's window.
        shoot(language.getDialog().getWindow().getDecorView(), "language");
    }

    static void shoot(View root, String name) throws Exception {
        // A view that has not been laid out reports size 0, so the bitmap is at least 320 by 470
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 320), Math.max(root.getHeight(), 470), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on first use so the output stream can be opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
