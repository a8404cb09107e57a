package ir.draralia.magic.ghab;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): `mvn -B test -Dtest=StartApp` starts the server stand-in and the app from its launcher
 * activity, prints the texts the first screen shows and writes its picture to target/first-screen.png.
 * Not part of the test run (the name matches no test pattern).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void firstScreen() throws Exception {
        Main m = start();
        View bar = MainTest.tab(m, "t1").getView().findViewById(R.id.progressBar);
        waitFor(() -> bar.getVisibility() != View.VISIBLE);
        DisplayMetrics dm = m.getResources().getDisplayMetrics();
        View root = m.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        System.out.println("First screen of " + m.getClass().getName() + ":");
        print(root);
        Bitmap shot = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
