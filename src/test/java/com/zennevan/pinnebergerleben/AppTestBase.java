package com.zennevan.pinnebergerleben;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.zennevan.pinnebergerleben.app.AppController;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.backend.Idle;
import stubs.backend.StubBackend;

/** Starts the stub backend and opens screens the way the app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startBackend() throws IOException {
        StubBackend.start();
    }

    static AppController app() {
        return AppController.getInstance();
    }

    static void waitFor(BooleanSupplier condition) {
        assertTrue("timed out", Idle.until(condition, 15000));
    }

    /** MainActivity with its app id registered and its tiles loaded. */
    static MainActivity startMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        GridView grid = main.findViewById(R.id.gridView);
        waitFor(() -> grid.getCount() > 0 && app().uniqAppID != null);
        return main;
    }

    /** The screen the activity started last, created from its intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, nextIntent(from, type)).setup().get();
    }

    static Intent nextIntent(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the service of the given class that the activity started, with the intent it used. */
    static <T extends android.app.Service> T runStartedService(Activity from, Class<T> type) {
        Intent start = null;
        for (Intent i; (i = shadowOf(from).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(type.getName()))
                start = i;
        assertNotNull(type.getSimpleName() + " not started", start);
        return Robolectric.buildService(type, start).create().startCommand(0, 1).get();
    }

    static void clearStarted(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null)
            ;
    }

    /** A tap on row i of the list. */
    static void click(ListView list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    static void waitForRows(ListView list, int rows) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= rows);
    }
}
