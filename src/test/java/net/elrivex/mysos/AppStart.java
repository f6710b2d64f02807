package net.elrivex.mysos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.elrivex.mysos.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the backend stand-in, then the app from its launcher under Robolectric, its host here.
 * Lets start-up run and, for each screen it reaches, prints the activity and the texts it shows and saves a PNG of it
 * in target/screens. It stops where the app waits for the user. Not a test: run it by name, -Dtest=AppStart.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestBase {
    private final File screens = new File("target/screens");
    private int shown;

    @Test
    public void start() throws IOException {
        screens.mkdirs();
        Activity screen = open(MainActivity.class);
        while (screen != null) {
            Activity current = screen;
            // Start-up runs until the screen starts the next one, or waits for the user.
            Intent next = null;
            long end = System.currentTimeMillis() + 5000;
            while (next == null && System.currentTimeMillis() < end) {
                settle();
                next = shadowOf(current).getNextStartedActivity();
            }
            show(current.getClass().getSimpleName(), current.getWindow().getDecorView());
            if (current instanceof FragmentActivity) {
                for (Fragment f : ((FragmentActivity) current).getSupportFragmentManager().getFragments()) {
                    Dialog d = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
                    if (d != null && d.isShowing()) {
                        show(current.getClass().getSimpleName() + " > " + f.getClass().getSimpleName(), d.getWindow().getDecorView());
                    }
                }
            }
            screen = next == null ? null : open(screenClass(next), next);
        }
        System.out.println("The app waits for the user here.");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void show(String name, View root) throws IOException {
        System.out.println("== " + name);
        for (String text : texts(root)) {
            System.out.println("   " + text.replace('\n', ' '));
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(screens, String.format("%02d-%s.png", ++shown, name.replace(" > ", "-")));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png.getPath());
    }
}
