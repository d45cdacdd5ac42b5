package io.gallero.dynawrapper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the phone that starts the app: its storage and its screen. It puts the PDF named by
 * -Dpdf at DCIM/temp.pdf, starts PDFViewActivity through Robolectric, prints the bar's label and
 * saves the screen as target/phone/screen.png and the app's pdf/ folder as target/phone/pdf/.
 * Run: mvn -q test -Dtest=Phone -Dpdf=path/to/file.pdf
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Phone {
    @Test
    public void start() throws Exception {
        String pdf = System.getProperty("pdf");
        if (pdf == null)
            throw new IllegalArgumentException("Name the PDF to show with -Dpdf=path/to/file.pdf");
        File out = new File("target/phone");
        new File(out, "pdf").mkdirs();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        Files.copy(new File(pdf).toPath(), new File(dcim, "temp.pdf").toPath(), StandardCopyOption.REPLACE_EXISTING);

        Activity activity = Robolectric.buildActivity(PDFViewActivity.class).setup().get();

        ViewGroup bar = activity.findViewById(100);
        System.out.println(((TextView) bar.getChildAt(2)).getText());
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (OutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        for (File f : activity.getExternalFilesDir("pdf").listFiles())
            Files.copy(f.toPath(), new File(out, "pdf/" + f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
