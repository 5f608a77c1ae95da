/*
 * Boots MainActivity under Robolectric with native rendering, prints one text line per checkbox,
 * shown label and seek bar, and draws the decor view into an ARGB bitmap. The print step walks the
 * view tree depth first, so controls are listed in the order the layout nests them.
 */
package com.jp.ssipa.ecoctl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start in its host: the launcher builds MainActivity on a phone-sized screen; its
 * controls are printed and the window is saved as target/main-screen.png. README: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class Launch {
    @Test
    public void start() throws Exception {
        // visible() attaches and lays out the window; without it the decor view could have zero
        // size, and createBitmap rejects a zero width or height.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View window = activity.getWindow().getDecorView();
        print(window);
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist, or the stream constructor throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/main-screen.png");
    }

    private static void print(View view) {
        // Views without an id get an empty name; the others show the entry name of their id
        // resource.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        // CheckBox extends TextView, so it has to be tested first; checkboxes are listed even when
        // hidden, plain labels only when shown.
        if (view instanceof CheckBox) {
            CheckBox box = (CheckBox) view;
            System.out.println("[" + (box.isChecked() ? "x" : " ") + "] " + box.getText() + (box.isEnabled() ? "" : " (disabled)") + "  #" + id);
        } else if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText() + "  #" + id);
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            // For example, a bar at 60 with a maximum of 100 prints as <60 of 0..100>.
            System.out.println("<" + bar.getProgress() + " of 0.." + bar.getMax() + ">  #" + id);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
