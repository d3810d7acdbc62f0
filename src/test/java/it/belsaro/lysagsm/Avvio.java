/*
 * Starts MainActivity under Robolectric with native graphics, then walks its view tree and prints
 * the text it finds. It also draws the decor view into an ARGB bitmap and writes that bitmap as a
 * PNG file.
 */
package it.belsaro.lysagsm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * L'avvio dell'app sotto Robolectric, che qui fa da host: non è un test. Stampa quello che lo
 * schermo mostra e ne salva un'immagine PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Avvio {

    @Test
    public void avvia() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs any work still posted to the main thread after setup, so the views are final before
        // they are read and drawn.
        ShadowLooper.idleMainLooper();
        View schermo = activity.getWindow().getDecorView();
        System.out.println("Schermo di " + activity.getTitle() + ":");
        stampa(schermo);

        // The bitmap takes the decor view's laid-out size, so the image matches exactly what setup
        // measured.
        Bitmap bitmap = Bitmap.createBitmap(schermo.getWidth(), schermo.getHeight(), Bitmap.Config.ARGB_8888);
        schermo.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run, and a "target" directory
        // must already exist there.
        File png = new File("target/avvio.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Immagine dello schermo: " + png);
    }

    /**
     * Walks the tree depth-first and prints only TextViews that are shown and have text. isShown()
     * also checks ancestors, so nothing under a hidden parent is printed.
     */
    private static void stampa(View view) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                stampa(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
