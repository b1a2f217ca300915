/*
 * Exercises MainActivity's direct-download flow against Robolectric's DownloadManager shadow. Each
 * test resolves a link and confirms the dialog so the app enqueues a request. It then changes that
 * shadow request's status and byte counts, and checks the status text, progress bar, buttons and
 * the keys in the "saved_media" preferences. A content provider registered under the "downloads"
 * authority serves one local file padded to SIZE bytes, so a finished download can be opened and
 * its local size compared with the remote estimate. Every wait goes through Waits, which idles the
 * main looper while the app's worker threads run.
 */
package com.garmera.channelssaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Downloading: start and progress, completion, failure, cancel and delete, restart. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Expected remote and local byte count, shown in decimal megabytes: 48,213,760 / 1,000,000
     * rounds to "48.2 MB", and half of it, 24,106,880, to "24.1 MB". Over 60 s it gives 48,213,760
     * × 8 / 60 ≈ 6,428,501 bit/s, which appears as "6.43 Mbps".
     */
    private static final long SIZE = 48_213_760L;

    private Context app;
    private DownloadManager downloads;
    /**
     * The same preferences file the activity writes its active and last download keys into; tests
     * read it to check what a restart would find.
     */
    private SharedPreferences saved;
    /**
     * Local file that the provider hands out for every download id; its length is the "local
     * actual" size the app reports.
     */
    private File file;

    /** The host's download provider: it serves the file that the "system" downloaded. */
    public static class DownloadsProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; setUp must assign it
         * before the provider is registered.
         */
        static File file;

        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Every URI reports the same MIME type, so the app's type check sees a video whatever the
         * id.
         */
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Runs before each test. Each test builds a fresh file and provider, so a file deleted in one
     * test does not affect the next.
     */
    @Before
    public void setUp() throws Exception {
        Waits.standIn();
        app = RuntimeEnvironment.getApplication();
        downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        saved = app.getSharedPreferences("saved_media", Context.MODE_PRIVATE);
        file = new File(app.getCacheDir(), "download.mp4");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // A few header bytes are written, then setLength extends the file to exactly SIZE
            // bytes, so the local size equals the remote estimate and the size check reports a
            // match.
            out.write("\0\0\0\u0018ftypisom\0\0\0\0moov\0\0\0\u0010stsdavc1".getBytes(StandardCharsets.ISO_8859_1));
            out.setLength(SIZE);
        }
        DownloadsProvider.file = file;
        Robolectric.setupContentProvider(DownloadsProvider.class, "downloads");
    }

    /** Resolves export01 and presses "开始下载"; the host numbers its first request 0, a device 1. */
    static MainActivity startDownload() {
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        // This request is never inspected; it only uses up an id so that the tests can look up the
        // app's own request as request(1).
        downloads.enqueue(new DownloadManager.Request(Uri.parse("https://example.invalid/0")));
        // Starting with a session keeps the resolve click from opening the login page.
        MainActivity main = ResolveTest.start(ResolveTest.SIGNED_IN);
        download(main);
        return main;
    }

    /**
     * Resolves, accepts the confirmation dialog, then waits until the app shows 0 B of the 48.2 MB
     * estimate. Each call enqueues one more request, so a second call in the same test gets id 2.
     */
    private static void download(MainActivity main) {
        ResolveTest.resolve(main, "https://weixin.qq.com/sph/export01", "已获取原始视频信息");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.untilText(main.findViewById(R.id.statusText), "已开始下载：0 B / 48.2 MB");
    }

    private ShadowRequest request(long id) {
        // The outer shadowOf turns the stored Request into a ShadowRequest, whose status and byte
        // counts can be set. getRequest returns null once the app has removed the download, which
        // several tests assert directly.
        return shadowOf(shadowOf(downloads).getRequest(id));
    }

    private static void confirm(String title) {
        // The title is asserted before the click, so accepting the wrong dialog fails the test
        // instead of silently running another action.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * All metadata is keyed on the same content URI the app opens for this id. Duration 60000 ms
     * shows as "01:00"; width 1920 and height 1080 with rotation 90 show as "1080 × 1920"; 1800
     * frames over 60 s give "30 fps".
     */
    private void complete(MainActivity main, long id) {
        Uri uri = Uri.parse("content://downloads/all_downloads/" + id);
        DataSource source = DataSource.toDataSource(app, uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "1800");
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        // Only the track's format is needed for the codec and profile lines, so the sample data is
        // empty.
        ShadowMediaExtractor.addTrack(source, format, new byte[0]);
        // Status and byte count are set before the broadcast, because the app reads them when it
        // handles ACTION_DOWNLOAD_COMPLETE.
        request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        request(id).setBytesSoFar(SIZE);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Waits.untilText(main.findViewById(R.id.statusText), "下载完成：山野厨房");
    }

    @Test
    public void startDownloadEnqueuesPersistsAndPollsProgress() {
        MainActivity main = startDownload();
        ShadowRequest request = request(1);
        assertTrue(request.getUri().toString(), request.getUri().toString()
                .startsWith("https://finder.video.qq.com/stodownload/export01.mp4?encfilekey=export01&expires="));
        String name = request.getTitle().toString();
        assertTrue(name, name.matches("视频号_山野厨房_\\d{8}_\\d{6}_\\d{3}\\.mp4"));
        assertTrue(request.getDestination().getPath().endsWith("/Movies/视频号下载/" + name));
        assertEquals("video/mp4", request.getMimeType().toString());
        // The active id, name, expected size and source are persisted at enqueue time; the restart
        // test depends on them being there.
        assertEquals(1L, saved.getLong("direct_active_id", -1L));
        assertEquals(name, saved.getString("direct_active_name", null));
        assertEquals(SIZE, saved.getLong("direct_active_expected", 0L));
        assertEquals("https://weixin.qq.com/sph/export01", saved.getString("direct_active_source", null));
        assertEquals("取消下载", ResolveTest.text(main, R.id.deleteButton));
        assertFalse(main.findViewById(R.id.resolveLinkButton).isEnabled());

        // Progress is polled rather than broadcast, so only the Waits loop makes the new status
        // visible.
        request.setStatus(DownloadManager.STATUS_PENDING);
        Waits.untilText(main.findViewById(R.id.statusText), "等待系统开始下载 [export01] · 0 B / 48.2 MB（0%）");
        // SIZE / 2 with a total of SIZE gives 50%, which the progress bar must show as well as the
        // text.
        request.setBytesSoFar(SIZE / 2);
        request.setTotalSize(SIZE);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        Waits.untilText(main.findViewById(R.id.statusText), "正在下载 [export01] · 24.1 MB / 48.2 MB（50%）");
        assertEquals(50, ((ProgressBar) main.findViewById(R.id.progressBar)).getProgress());
        request.setStatus(DownloadManager.STATUS_PAUSED);
        Waits.untilText(main.findViewById(R.id.statusText), "下载已暂停：系统暂时挂起 [export01]");
    }

    @Test
    public void completedDownloadIsAnalysedSavedAndShown() {
        MainActivity main = startDownload();
        String name = request(1).getTitle().toString();
        complete(main, 1);
        assertEquals("下载完成：山野厨房\n远端预估 48.2 MB，本地实际 48.2 MB\n大小校验：与远端一致",
                ResolveTest.text(main, R.id.statusText));
        assertEquals("文件：" + name
                + "\n来源链接：https://weixin.qq.com/sph/export01"
                + "\n远端预估：48.2 MB\n本地实际：48.2 MB\n大小校验：与远端一致"
                + "\n时长：01:00\n分辨率：1080 × 1920\n视频编码：H.264 / AVC\n编码档次：High"
                + "\n帧率：30 fps\n总平均码率：6.43 Mbps\n保存位置：Movies/视频号下载",
                ResolveTest.text(main, R.id.recentVideoText));
        assertEquals(View.VISIBLE, main.findViewById(R.id.recentHistoryLabel).getVisibility());
        assertEquals("下载完成", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // On success the active keys are removed and the last-download keys take their place, so
        // the delete button switches from cancelling to deleting.
        assertFalse(saved.contains("direct_active_id"));
        assertEquals(1L, saved.getLong("direct_last_id", -1L));
        assertEquals("content://downloads/all_downloads/1", saved.getString("direct_last_uri", null));
        assertEquals(SIZE, saved.getLong("direct_last_actual", 0L));
        assertEquals("删除上次", ResolveTest.text(main, R.id.deleteButton));
    }

    @Test
    public void failedDownloadIsReportedAndRemoved() {
        MainActivity main = startDownload();
        // No failure reason is set on the shadow request, so the expected text carries error 0.
        request(1).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        Waits.untilText(main.findViewById(R.id.statusText), "下载失败：系统下载器返回错误 0（已清理未完成任务）");
        // The failed request is removed from the download manager, not just reported.
        assertNull(shadowOf(downloads).getRequest(1));
        assertFalse(saved.contains("direct_active_id"));
        assertTrue(main.findViewById(R.id.resolveLinkButton).isEnabled());
    }

    @Test
    public void deleteCancelsTheActiveDownloadElseDeletesTheLastSavedVideo() {
        MainActivity main = startDownload();
        // With an active download, the delete button cancels it. After a completed download it
        // deletes the saved video instead, which the second half checks.
        main.findViewById(R.id.deleteButton).performClick();
        confirm("取消并删除当前下载？");
        Waits.untilText(main.findViewById(R.id.statusText), "已取消下载并清理未完成数据");
        assertNull(shadowOf(downloads).getRequest(1));
        assertFalse(saved.contains("direct_active_id"));

        // The second download is request 2 because request 1 was cancelled and removed.
        download(main);
        complete(main, 2);
        main.findViewById(R.id.deleteButton).performClick();
        confirm("删除上一次保存的视频？");
        Waits.untilText(main.findViewById(R.id.statusText), "已从手机删除上一次保存的视频");
        assertNull(shadowOf(downloads).getRequest(2));
        assertEquals(View.GONE, main.findViewById(R.id.recentVideoText).getVisibility());
        assertFalse(saved.contains("direct_last_uri"));
        // With neither an active nor a last download left, the button is disabled.
        assertFalse(main.findViewById(R.id.deleteButton).isEnabled());
    }

    @Test
    public void restartRestoresTheActiveDownloadOrTheLastSavedVideo() {
        startDownload();
        request(1).setBytesSoFar(SIZE / 2);
        request(1).setStatus(DownloadManager.STATUS_RUNNING);
        // A new activity over the same preferences picks up the active id and resumes polling it
        // without a new resolve.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        Waits.untilText(restarted.findViewById(R.id.statusText), "正在下载 [export01] · 24.1 MB / 48.2 MB（50%）");
        assertEquals("取消下载", ResolveTest.text(restarted, R.id.deleteButton));

        // Only the older key names are written here. Start-up is expected to carry last_uri over
        // to direct_last_uri, drop pending_uri, and show placeholders for the source and remote
        // size it never recorded.
        saved.edit().clear().putString("last_uri", "content://downloads/all_downloads/9")
                .putString("last_name", "旧视频.mp4")
                .putString("pending_uri", "content://media/external/video/media/5").commit();
        MainActivity legacy = ResolveTest.start(null);
        assertEquals("就绪，可继续下载下一条视频", ResolveTest.text(legacy, R.id.statusText));
        assertTrue(ResolveTest.text(legacy, R.id.recentVideoText).startsWith(
                "文件：旧视频.mp4\n来源链接：旧版本未记录\n远端预估：未提供\n本地实际：48.2 MB"));
        assertFalse(saved.contains("pending_uri"));
        assertEquals("content://downloads/all_downloads/9", saved.getString("direct_last_uri", null));

        // With the file gone, the provider's openFile throws, and start-up drops both the old and
        // the new last-download keys instead of showing a dead entry.
        assertTrue(file.delete());
        MainActivity gone = ResolveTest.start(null);
        assertEquals(View.GONE, gone.findViewById(R.id.recentVideoText).getVisibility());
        assertFalse(saved.contains("last_uri"));
        assertFalse(saved.contains("direct_last_uri"));
    }
}
