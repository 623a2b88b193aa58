/*
 * Uses the test runner only as a host: one method drives the whole run, and its results go to
 * standard output and a file rather than to assertions.
 */
package info.draroto.android.sunrise.source;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.draroto.android.sunrise.free.SunriseFreeActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's host, not a test: Robolectric stands in for the phone. It starts the
 * launcher, follows its intent into the main screen, feeds the GPS fix given as -Dlatitude and
 * -Dlongitude, prints the screen's texts and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        SunriseFreeActivity launcher = Robolectric.buildActivity(SunriseFreeActivity.class).setup().get();
        // setup() has run the launcher's onCreate, so the activity it started is queued here.
        // Passing that intent on lets the main screen see the launcher's extras.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        SunriseSourceActivity activity = Robolectric.buildActivity(SunriseSourceActivity.class, intent).setup().get();
        String latitude = System.getProperty("latitude");
        String longitude = System.getProperty("longitude");
        // Both properties are needed. If either is missing, the screen shows its state before any
        // fix.
        if(latitude != null && longitude != null)
            SunriseSourceActivityTest.simulateGpsFix(activity, Double.parseDouble(latitude), Double.parseDouble(longitude));

        View screen = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measuring and laying out at the display's size give each view its bounds before draw
        // paints them into the bitmap.
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        printTexts(screen);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try(OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    /** One line a text, the texts of a horizontal row on one line. */
    private static void printTexts(View view) {
        // Buttons and edit fields are TextViews too, so their labels and contents print as well.
        if(view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if(view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL) {
            StringBuilder line = new StringBuilder();
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if(((ViewGroup) view).getChildAt(i) instanceof TextView)
                    line.append(((TextView) ((ViewGroup) view).getChildAt(i)).getText()).append("  ");
            System.out.println(line.toString().trim());
        } else if(view instanceof ViewGroup) {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
