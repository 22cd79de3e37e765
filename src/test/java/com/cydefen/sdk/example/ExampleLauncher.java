package com.cydefen.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cydefen.sdk.SessionFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the example activity under Robolectric, lets its callbacks run on the main looper and
 * stops the session: mvn -q test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher
{
    @Test
    public void run() throws InterruptedException
    {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The sync thread is joined first, so its answers are in before the session is stopped.
        activity.syncRequests.join();
        long end = System.currentTimeMillis() + 5000;
        // Runs queued callbacks until all ASYNC_REQUESTS have answered or 5 seconds pass. Running
        // out of time does not fail the test.
        while (activity.answers < ExampleActivity.ASYNC_REQUESTS && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        SessionFactory.getSession().stop();
    }
}
