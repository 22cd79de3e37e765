package com.cydefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.prisatro.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets the process's session from SessionFactory anew, with the native stand-in behind
 * it, and an activity of its own; async answers are collected on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase
{
    protected static final String APP_ID = "app-one";
    protected static final String SCHEME = "appone";

    protected Application app;
    protected Activity activity;
    protected Session session;
    protected final List<Response> answers = new ArrayList<Response>();
    protected final Callback callback = new Callback()
    {
        public void process(Response response)
        {
            // Fails the test if an answer is delivered off the main looper.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            answers.add(response);
        }
    };
    private final List<String> writers = new ArrayList<String>();

    @Before
    public void newSession() throws Exception
    {
        // Clearing the factory's static field gives each test a fresh SessionImpl. Without it, the
        // first test's init settings would stay, since a second init keeps them.
        Field only = SessionFactory.class.getDeclaredField("s_session");
        only.setAccessible(true);
        only.set(null, null);
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        session = SessionFactory.getSession();
    }

    @After
    public void stopSession()
    {
        // Stops delivery before the next test's reset drops this session.
        session.stop();
        // The logger's settings are static, so they are reset for the next test.
        Log.setUseTangoLogs(false);
        for (String writer : writers)
            Log.removeWriter(writer);
    }

    /** inits and starts the session, and signs in */
    protected void signIn()
    {
        // This init form also starts the session, so authenticateSync is answered within its 5
        // seconds.
        assertTrue(session.init(activity, APP_ID, SCHEME));
        assertEquals(0, session.authenticateSync(activity, 5).getErrorCode().intValue());
    }

    /** the next async answer, after running the main looper until it comes */
    protected Response next() throws InterruptedException
    {
        // Up to 500 rounds of 10 ms, about 5 seconds, because answers are posted from the delivery
        // thread.
        for (int i = 0; i < 500 && answers.isEmpty(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer", !answers.isEmpty());
        return answers.remove(0);
    }

    /** runs the main looper for a while, in which no answer may come */
    protected void noAnswer() throws InterruptedException
    {
        // 20 rounds of 10 ms, about 200 ms, after which no answer may have come.
        for (int i = 0; i < 20; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(answers.isEmpty());
    }

    /**
     * Fails on a non-zero code before parsing, so a failing answer shows its code rather than a
     * JSON error.
     */
    protected static JSONObject data(Response response) throws Exception
    {
        assertEquals(0, response.getErrorCode().intValue());
        return new JSONObject(response.getData());
    }

    /** a file that the native logger appends its lines to until the test ends */
    protected File logFile() throws Exception
    {
        File file = File.createTempFile("sdk", ".log");
        // stopSession removes the writer; the file itself is deleted at JVM exit.
        file.deleteOnExit();
        writers.add(file.getPath());
        assertTrue(Log.addWriter(file.getPath()));
        return file;
    }

    protected static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
