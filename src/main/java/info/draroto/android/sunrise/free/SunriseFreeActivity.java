/*
 * Starts SunriseSourceActivity from inside the package that this code names, with the text extra
 * "free", retrying up to four times. The launch happens during onCreate.
 */
package info.draroto.android.sunrise.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import info.draroto.android.sunrise.source.SunriseSourceActivity;

public class SunriseFreeActivity extends Activity
{
    final private static int MAX_TRY = 4;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // If a launch fails, the loop sleeps one second on the main thread, even after the last
        // try, so four failures block onCreate for about four seconds.
        for(int i = 0; i < MAX_TRY; i++) {
            if(!tryStarting()) {
                try {
                    Thread.sleep(1000);
                }
                catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else break;
        }
    }

    /**
     * Returns false only when building or starting the intent throws, for example when no matching
     * activity is installed.
     */
    public boolean tryStarting() {
        boolean success;
        try {
            Intent intent = new Intent(this, SunriseSourceActivity.class);

            // Marks the launch as coming from the free version.
            intent.putExtra(Intent.EXTRA_TEXT, "free");

            // Restricts the launch to the "info.draroto.android.sunrise.source" package.
            intent.setPackage("info.draroto.android.sunrise.source");
            startActivity(intent);
            success = true;
        }
        catch(Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }
}
