/*
 * Launches the app through Host, draws its decor view into an ARGB bitmap and writes that to a
 * PNG. It then prints the four values the screen shows. It asserts nothing, so it fails only if
 * launching, drawing or writing throws.
 */
package org.galvarix.gobletmaster;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app under Robolectric, saves its screen to target/main.png and prints it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        Host host = new Host();
        View root = host.main.get().getWindow().getDecorView();
        // Host's setup has laid out the window, so the decor view has a non-zero size to size the
        // bitmap by.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must exist or the
        // stream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("drinks " + host.text(R.id.number) + ", left " + host.text(R.id.left)
                + ", next drink in " + host.text(R.id.timer) + " s, button " + host.text(R.id.start));
    }
}
