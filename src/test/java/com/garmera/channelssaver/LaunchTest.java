/*
 * Checks that the package's launcher intent resolves to MainActivity, runs under ChannelsSaverApp,
 * and reaches the idle status once start-up work is done.
 */
package com.garmera.channelssaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherIntentStartsMainActivityWithTheReadyStatus() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Resolving the launcher intent through the package manager checks that MainActivity is
        // the manifest's launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(activity.getApplication() instanceof ChannelsSaverApp);
        // The ready text appears only after start-up work finishes, so it is awaited rather than
        // read at once.
        Waits.untilText(activity.findViewById(R.id.statusText), "粘贴分享链接即可下载，无需先在微信中播放");
    }
}
