/*
 * The start: runs the launcher SplashScreen under Robolectric on the stub backend, lets the
 * splash time pass, creates the MainActivity it starts, lets its requests complete, prints what
 * the main screen shows and writes target/main-screen.png. Not part of the test run:
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs.backend;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zennevan.pinnebergerleben.GridItem;
import com.zennevan.pinnebergerleben.MainActivity;
import com.zennevan.pinnebergerleben.R;
import com.zennevan.pinnebergerleben.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // StubBackend.start has to run before any activity is built, because it sets the JVM proxy
        // properties that send the app's HTTP requests to the stub; a later call reuses the same
        // server and its state.
        StubBackend.start();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Idle.settle idles the main looper in 100 ms steps for about half a second of real time,
        // so the splash screen's posted work can run.
        Idle.settle(500);
        // Waits up to 5 s of real time for the splash screen to call finish; the result of
        // Idle.until is not checked here.
        Idle.until(() -> splash.isFinishing(), 5000);
        // Robolectric records the intent the splash screen passed to startActivity instead of
        // launching it, so the next activity is read from that record.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashScreen started " + next.getComponent().getShortClassName());

        // Building MainActivity with the recorded intent gives it the same extras the splash
        // screen set.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        GridView grid = main.findViewById(R.id.gridView);
        TextView weather = main.findViewById(R.id.textWeather);
        // The grid and the weather text fill only once the stub's answers reach their listeners,
        // which needs both looper idling and real time.
        Idle.until(() -> grid.getCount() > 0 && weather.getText().length() > 0, 15000);
        // The extra 1.5 s lets answers that come later, such as tile images, arrive before the
        // screen is printed and drawn.
        Idle.settle(1500);

        System.out.println("== Main screen: " + main.getTitle());
        System.out.println("Weather: " + weather.getText());
        for (int i = 0; i < grid.getCount(); i++) {
            GridItem item = (GridItem) grid.getItemAtPosition(i);
            System.out.println("Tile: " + item.getTitle() + (item.getEnable() ? "" : " (disabled)"));
        }

        View decor = main.getWindow().getDecorView();
        // The decor view has a size only because setup laid it out, and NATIVE graphics mode makes
        // draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
