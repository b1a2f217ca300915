/*
 * Sends ACTION_SEND text intents into MainActivity, both at creation and through onNewIntent, and
 * checks what lands in the link field. The second test shows that a shared link is refused with a
 * toast while a resolve is running or a download is active, leaving the field unchanged.
 */
package com.garmera.channelssaver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A link shared into the app. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Same shape as the platform share sheet sends: ACTION_SEND, text/plain, the link in
     * EXTRA_TEXT.
     */
    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private static String field(MainActivity main) {
        return ((EditText) main.findViewById(R.id.shareLinkInput)).getText().toString();
    }

    @Test
    public void sharedTextFillsTheFieldAtStartAndThroughOnNewIntent() {
        // Surrounding spaces are expected to be trimmed before the link reaches the field.
        Intent first = share("  https://weixin.qq.com/sph/export01 ");
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(first, 0).activityInfo.name);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, first).setup();
        assertEquals("https://weixin.qq.com/sph/export01", field(controller.get()));

        // The preview-page form is kept as shared; it is only rewritten when the link is resolved.
        controller.newIntent(share("https://channels.weixin.qq.com/finder-preview/pages/sph?id=quietLake9"));
        assertEquals("https://channels.weixin.qq.com/finder-preview/pages/sph?id=quietLake9", field(controller.get()));
    }

    @Test
    public void sharedLinkIsRefusedWhileBusyOrDownloading() {
        // Only this test resolves a link, so only it waits for the local service.
        Waits.standIn();
        MainActivity main = ResolveTest.start(ResolveTest.SIGNED_IN);
        ((EditText) main.findViewById(R.id.shareLinkInput)).setText("https://weixin.qq.com/sph/cityWalk_42");
        main.findViewById(R.id.resolveLinkButton).performClick();
        // The resolve click has not finished yet, so this share arrives while the app is busy.
        main.onNewIntent(share("https://weixin.qq.com/sph/quietLake9"));
        assertEquals("当前操作完成后再处理新的分享链接", ShadowToast.getTextOfLatestToast());
        assertEquals("https://weixin.qq.com/sph/cityWalk_42", field(main));
        Waits.untilText(main.findViewById(R.id.statusText), "已获取原始视频信息");

        // startDownload leaves request 1 active, so the next share hits the "download in progress"
        // guard instead of the busy guard.
        MainActivity downloading = DownloadTest.startDownload();
        downloading.onNewIntent(share("https://weixin.qq.com/sph/quietLake9"));
        assertEquals("当前下载完成或取消后再处理下一条链接", ShadowToast.getTextOfLatestToast());
        assertEquals("https://weixin.qq.com/sph/export01", field(downloading));
    }
}
