/*
 * Checks Main under Robolectric: the list's rows and their order, and what tapping a row does with
 * and without a network. JUnit makes a new instance per test, so each test gets a freshly set-up
 * Main and list from the field initialisers. The network is faked through the ConnectivityManager
 * shadow, and started activities are read back from the activity shadow's queue.
 */
package com.evnetia.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private final Main main = Robolectric.setupActivity(Main.class);
    private final ListView list = main.findViewById(R.id.listView1);

    private void setNetwork(NetworkInfo active) {
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(active);
    }

    private static NetworkInfo network(DetailedState detailed, NetworkInfo.State state) {
        // A Wi-Fi network with subtype 0, marked available; only the detailed state and the state
        // vary between tests.
        return ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
    }

    private void tap(int position) {
        // A null convertView makes the adapter inflate a fresh row; the position also serves as
        // the id, which is what an ArrayAdapter reports.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void listShowsEveryTitleInOrder() {
        // 174 is the length of Main's values; the loop then shows the adapter adds, drops or
        // reorders nothing.
        assertEquals(174, list.getAdapter().getCount());
        for (int i = 0; i < main.values.length; i++) {
            assertEquals(main.values[i], list.getAdapter().getItem(i));
        }
        assertEquals("-  99 Names Of Allah", list.getAdapter().getItem(0));
        // Rows 82 and 95 carry the same title, so the player has to be told a position, not a
        // title; the tap test uses row 95 for that reason.
        assertEquals("- Assalamualaikum", list.getAdapter().getItem(82));
        assertEquals("- Assalamualaikum", list.getAdapter().getItem(95));
        TextView last = (TextView) list.getAdapter().getView(173, null, list);
        assertEquals("Surat", last.getText().toString());
        assertTrue(list.getChildCount() > 0);
        assertEquals("-  99 Names Of Allah", ((TextView) list.getChildAt(0)).getText().toString());
    }

    @Test
    public void tapOnlineOpensThePlayerOnThatRow() {
        setNetwork(network(DetailedState.CONNECTED, NetworkInfo.State.CONNECTED));
        for (int position : new int[] {2, 95}) {
            tap(position);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(StreamingMp3Player.class.getName(), started.getComponent().getClassName());
            // Main passes the row's position under the extra "name"; the default of -1 makes a
            // missing extra fail.
            assertEquals(position, started.getIntExtra("name", -1));
            // Building the player from the captured intent shows the extra maps back to the same
            // title.
            StreamingMp3Player player = Robolectric.buildActivity(StreamingMp3Player.class, started).setup().get();
            assertEquals(main.values[position], ((TextView) player.findViewById(R.id.toptext)).getText().toString());
        }
    }

    @Test
    public void tapOfflineShowsTheToastAndStartsNothing() {
        // Both offline cases: no active network at all, and one that is disconnected.
        NetworkInfo[] offline = {null, network(DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED)};
        for (NetworkInfo active : offline) {
            // Cleared so a toast from the previous pass cannot satisfy this pass's checks.
            ShadowToast.reset();
            setNetwork(active);
            tap(3);
            assertEquals("Internet Require", ShadowToast.getTextOfLatestToast());
            assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }
}
