/*
 * Checks LocalBroadcaster's observer registry. An observer is registered for one notification name
 * under an owning object, and it receives matching sends with or without data. It stops receiving
 * them once it is removed on its own or along with all receivers of its owner. Each test ends by
 * removing its owner's receivers, so none stays registered after the test.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalBroadcasterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> received = new ArrayList<>();

    private BroadcastReceiver receiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Records the FRAME value when the intent carries USER_DATA and the action
                // otherwise, so one list shows both kinds of send in arrival order.
                received.add(intent.hasExtra("USER_DATA") ? ((Hashtable) intent.getSerializableExtra("USER_DATA")).get("FRAME") : intent.getAction());
            }
        };
    }

    @Test
    public void observersGetTheNotificationAndItsData() {
        Object view = new Object();
        LocalBroadcaster.addObserver(view, context, "NotificationDidMovePlayhead", receiver());
        Hashtable<String, Object> data = new Hashtable<>();
        data.put("FRAME", 7);
        LocalBroadcaster.sendWithData(context, "NotificationDidMovePlayhead", data);
        LocalBroadcaster.send(context, "NotificationDidMovePlayhead");
        LocalBroadcaster.send(context, "OtherNotification");
        // Delivery waits for the main looper, and idling it runs the deliveries before the list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The data send arrives as 7 and the plain send as its name; OtherNotification has no
        // observer and adds nothing.
        assertEquals(List.of(7, "NotificationDidMovePlayhead"), received);
        LocalBroadcaster.removeObservers(view, context);
    }

    @Test
    public void removedObserversGetNothing() {
        Object view = new Object();
        BroadcastReceiver permission = receiver();
        LocalBroadcaster.addObserver(view, context, "CAUndoManagerDidUndoChangeNotification", receiver());
        LocalBroadcaster.addObserver(view, context, "NotificationRequestPermissionsResult", permission);
        // A receiver removes itself alone; the view's other receiver stays.
        LocalBroadcaster.removeObserver(context, permission);
        LocalBroadcaster.send(context, "NotificationRequestPermissionsResult");
        LocalBroadcaster.send(context, "CAUndoManagerDidUndoChangeNotification");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("CAUndoManagerDidUndoChangeNotification"), received);
        LocalBroadcaster.removeObservers(view, context);
        LocalBroadcaster.send(context, "CAUndoManagerDidUndoChangeNotification");
        shadowOf(Looper.getMainLooper()).idle();
        // After removeObservers, the last send adds nothing, leaving only the one earlier entry.
        assertEquals(1, received.size());
    }
}
