/*
 * Finds the launcher activity through the package manager's launch intent instead of naming a
 * class, builds it with that same intent, then prints each adapter row.
 */
package com.evnetia.ringtones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start. On a phone the launcher starts the activity that the manifest names as launcher;
 * here Robolectric is the phone. This finds that activity through the manifest, starts it and
 * prints the rows of Main's list as its adapter gives them, one a line.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create through resume and makes the activity visible, so the list and its
        // adapter exist before the lookup.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ListAdapter rows = ((ListView) activity.findViewById(R.id.listView1)).getAdapter();
        // Reads rows from the adapter, not from views on screen, so rows past the visible area are
        // printed too.
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println(rows.getItem(i));
        }
    }
}
