/*
 * Shows a host app driving the SDK through one shared session. It inits the session, which also
 * starts it, and gives up at once if that fails. It then fires six callback requests and one
 * direct URL check on the main thread. A worker thread runs the blocking forms in turn, ending
 * with a null possessions list. Each callback reply is printed and counted in answers, which
 * ExampleLauncher polls along with syncRequests.
 */
package com.cydefen.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.cydefen.sdk.Callback;
import com.cydefen.sdk.HandleUrlResult;
import com.cydefen.sdk.Possession;
import com.cydefen.sdk.PurchasedItem;
import com.cydefen.sdk.Response;
import com.cydefen.sdk.Session;
import com.cydefen.sdk.SessionFactory;
import com.cydefen.sdk.SharingData;

import java.util.Arrays;
import java.util.List;

/**
 * The host app's part: gets the session, inits and starts it, and makes a few requests in both
 * forms, printing each answer.
 */
public class ExampleActivity extends Activity
{
    /**
     * Must equal the number of callback requests made in onCreate (six: authenticate through
     * validatePurchase), since the launcher waits until answers reaches it.
     */
    static final int ASYNC_REQUESTS = 6;

    /**
     * Only incremented inside callbacks, which are delivered on the main thread.
     */
    int answers = 0;
    /**
     * Kept as a field so the launcher can join it before draining the main looper.
     */
    Thread syncRequests;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Session session = SessionFactory.getSession();
        // this init form also starts the session
        if (!session.init(this, "example-app", "exampleapp"))
        {
            System.out.println("init failed");
            return;
        }
        System.out.println("SDK " + session.getVersion() + " (" + session.getEnvironmentName() + ")");

        // Shared by the callback and blocking setPossessions calls, so both forms send the same
        // data.
        final List<Possession> possessions = Arrays.asList(new Possession("sword", 1),
                new Possession("gold", 250));
        final PurchasedItem purchase = new PurchasedItem("gold-pack", "{\"OrderId\":\"42\"}", "c2lnbmVk");

        session.authenticate(this, printer("authenticate"));
        session.getMyProfile(this, printer("getMyProfile"));
        session.setPossessions(this, possessions, printer("setPossessions"));
        session.getAllPossessions(this, printer("getAllPossessions"));
        session.share(this, new SharingData("Join my game", "exampleapp://invite?from=me"),
                Arrays.asList("friend-1", "friend-2"), printer("share"));
        session.validatePurchase(this, purchase, printer("validatePurchase"));

        // Parsed synchronously with no callback, so it does not count towards ASYNC_REQUESTS.
        HandleUrlResult url = session.handleUrl("exampleapp://invite?from=me&level=3");
        System.out.println("handleUrl: handled=" + url.isHandled() + " parameters=" + url.getParameters());

        // Sync forms block, so they run off the main thread, which delivers the callbacks.
        final Activity activity = this;
        syncRequests = new Thread()
        {
            public void run()
            {
                print("getMyProfileSync", session.getMyProfileSync(activity, 5));
                // Sends only the first entry, the sword, to differ from the callback request.
                print("setPossessionsSync", session.setPossessionsSync(activity, 5,
                        possessions.subList(0, 1)));
                print("getAllPossessionsSync", session.getAllPossessionsSync(activity, 5));
                print("validatePurchaseSync", session.validatePurchaseSync(activity, 5, purchase));
                // a mistake the SDK checks for: no possessions list at all
                print("setPossessionsSync(null)", session.setPossessionsSync(activity, 5, null));
            }
        };
        syncRequests.start();
    }

    /**
     * Builds a callback that prints the reply under the given request name and then bumps answers,
     * so each of the six replies counts once.
     */
    private Callback printer(final String request)
    {
        return new Callback()
        {
            public void process(Response response)
            {
                print(request, response);
                answers++;
            }
        };
    }

    private static void print(String request, Response response)
    {
        System.out.println(request + ": requestId=" + response.getRequestId() + " errorCode="
                + response.getErrorCode() + " data=" + response.getData());
    }
}
