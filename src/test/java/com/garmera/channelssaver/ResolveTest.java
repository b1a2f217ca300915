package com.garmera.channelssaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Manual cookie and disconnect, resolving a link, copying the video text. */
@RunWith(RobolectricTestRunner.class)
public class ResolveTest {
    static final String SIGNED_IN = "hy_user=1024; hy_token=t0k3n";
    static final String TEXT = "今天做一道家常红烧肉\n先焯水，再小火慢炖一小时\n#家常菜 #美食";

    private ChannelsSaverApp app;
    private ClipboardManager clipboard;

    @Before
    public void setUp() {
        Waits.standIn();
        app = (ChannelsSaverApp) RuntimeEnvironment.getApplication();
        clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** A MainActivity past its start-up work; with a session, as signing in leaves the app. */
    static MainActivity start(String session) {
        if (session != null) {
            ((ChannelsSaverApp) RuntimeEnvironment.getApplication()).setTemporaryYuanbaoSession(session, true);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = main.findViewById(R.id.statusText);
        Waits.until("start-up work", () -> !status.getText().toString().equals("正在检查下载状态…"));
        return main;
    }

    static void resolve(MainActivity main, String link, String expectedStatus) {
        ((EditText) main.findViewById(R.id.shareLinkInput)).setText(link);
        main.findViewById(R.id.resolveLinkButton).performClick();
        Waits.untilText(main.findViewById(R.id.statusText), expectedStatus);
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void goodLinkShowsPreviewAndConfirmation() {
        MainActivity main = start(SIGNED_IN);
        resolve(main, "  https://weixin.qq.com/sph/export01/ ", "已获取原始视频信息");
        assertEquals("https://weixin.qq.com/sph/export01", text(main, R.id.shareLinkInput));
        assertEquals("当前链接已识别：山野厨房\n今天做一道家常红烧肉 先焯水，再小火慢炖一小时 #家常菜 #美食"
                + "\n\n远端原始文件（预估）：48.2 MB", text(main, R.id.linkPreviewText));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith("作者：山野厨房\n\n今天做一道家常红烧肉 先焯水"));
        assertTrue(message, message.contains("远端预估大小：48.2 MB\n视频将由手机直接下载到 Movies/视频号下载。"));
        assertEquals("已连接 · 仅本次运行", text(main, R.id.yuanbaoSessionStatus));
    }

    @Test
    public void clipboardLinkInPreviewFormResolvesAndAnEmptyTextHasNoCopyButton() {
        MainActivity main = start(SIGNED_IN);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://channels.weixin.qq.com/finder-preview/pages/sph?id=quietLake9"));
        main.findViewById(R.id.resolveLinkButton).performClick();
        Waits.untilText(main.findViewById(R.id.statusText), "已获取原始视频信息");
        assertEquals("https://weixin.qq.com/sph/quietLake9", text(main, R.id.shareLinkInput));
        assertEquals("当前链接已识别：湖边的猫\n\n远端原始文件（预估）：12.5 MB", text(main, R.id.linkPreviewText));
        assertEquals(View.GONE, main.findViewById(R.id.copyDescriptionButton).getVisibility());
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog()
                .getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void badInputIsRefusedBeforeAnyRequest() {
        MainActivity main = start(null);
        main.findViewById(R.id.resolveLinkButton).performClick();
        assertEquals("请在元宝页面完成登录", text(main, R.id.statusText));
        assertEquals(YuanbaoLoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.manualCookieToggleButton).performClick();
        ((EditText) main.findViewById(R.id.yuanbaoCookieInput)).setText("hy_user=1\u0001");
        main.findViewById(R.id.resolveLinkButton).performClick();
        assertEquals("请先粘贴视频号分享链接", text(main, R.id.statusText));
        ((EditText) main.findViewById(R.id.shareLinkInput)).setText("https://weixin.qq.com/sph/export01");
        main.findViewById(R.id.resolveLinkButton).performClick();
        assertEquals("元宝 Cookie 格式不正确", text(main, R.id.statusText));
        ((EditText) main.findViewById(R.id.yuanbaoCookieInput)).setText(SIGNED_IN);
        ((EditText) main.findViewById(R.id.shareLinkInput)).setText("https://weixin.qq.com.evil.example/sph/export01");
        main.findViewById(R.id.resolveLinkButton).performClick();
        assertEquals("不是有效的视频号分享链接", text(main, R.id.statusText));
        assertTrue(main.findViewById(R.id.resolveLinkButton).isEnabled());
    }

    @Test
    public void workerErrorsShowTheirMessageAndASessionErrorClearsTheSession() {
        MainActivity main = start(SIGNED_IN);
        resolve(main, "https://weixin.qq.com/sph/unknown77", "解析失败：找不到视频 unknown77");
        assertEquals(View.GONE, main.findViewById(R.id.linkPreviewText).getVisibility());
        assertEquals(SIGNED_IN, app.getTemporaryYuanbaoCookie());

        app.setTemporaryYuanbaoSession("hy_user=1024", false);
        resolve(main, "https://weixin.qq.com/sph/export01", "解析失败：服务访问校验失败");
        assertNull(app.getTemporaryYuanbaoCookie());
        assertEquals("元宝会话不可用，请重新连接当前用户", text(main, R.id.yuanbaoSessionStatus));
        assertEquals(View.GONE, main.findViewById(R.id.disconnectYuanbaoButton).getVisibility());
    }

    @Test
    public void resultForALinkThatChangedMeanwhileIsDropped() {
        MainActivity main = start(SIGNED_IN);
        ((EditText) main.findViewById(R.id.shareLinkInput)).setText("https://weixin.qq.com/sph/export01");
        main.findViewById(R.id.resolveLinkButton).performClick();
        ((EditText) main.findViewById(R.id.shareLinkInput)).setText("https://weixin.qq.com/sph/quietLake9");
        Waits.untilText(main.findViewById(R.id.statusText), "当前链接已变化，已丢弃上一条解析结果");
        assertEquals(View.GONE, main.findViewById(R.id.linkPreviewText).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void previewAndDialogCopyTheWholeTextAndTheDialogStaysOpen() {
        MainActivity main = start(SIGNED_IN);
        resolve(main, "https://weixin.qq.com/sph/export01", "已获取原始视频信息");
        main.findViewById(R.id.copyDescriptionButton).performClick();
        assertEquals(TEXT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制完整视频文案", text(main, R.id.statusText));

        clipboard.setPrimaryClip(ClipData.newPlainText("other", "other"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(TEXT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void manualCookieToggleResolvesWithAPastedCookieAndDisconnectClearsTheSession() {
        MainActivity main = start(null);
        main.findViewById(R.id.manualCookieToggleButton).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.yuanbaoCookieInput).getVisibility());
        assertEquals("收起", text(main, R.id.manualCookieToggleButton));
        main.findViewById(R.id.manualCookieToggleButton).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.yuanbaoCookieInput).getVisibility());
        assertEquals("高级", text(main, R.id.manualCookieToggleButton));
        assertEquals("未连接", text(main, R.id.yuanbaoSessionStatus));

        main.findViewById(R.id.manualCookieToggleButton).performClick();
        ((EditText) main.findViewById(R.id.yuanbaoCookieInput)).setText(SIGNED_IN);
        resolve(main, "https://weixin.qq.com/sph/cityWalk_42", "已获取原始视频信息");
        assertEquals("高级连接 · 仅本次运行", text(main, R.id.yuanbaoSessionStatus));

        MainActivity connected = start(SIGNED_IN);
        assertEquals(View.VISIBLE, connected.findViewById(R.id.disconnectYuanbaoButton).getVisibility());
        connected.findViewById(R.id.disconnectYuanbaoButton).performClick();
        assertNull(app.getTemporaryYuanbaoCookie());
        assertEquals("已断开", text(connected, R.id.yuanbaoSessionStatus));
        assertEquals("连接元宝", text(connected, R.id.connectYuanbaoButton));
        assertEquals(View.GONE, connected.findViewById(R.id.disconnectYuanbaoButton).getVisibility());
    }
}
