/*
 * Single-screen Android activity that resolves a pasted or shared link through SphLinkResolver
 * using a temporary session cookie, asks for confirmation, and then hands the original file URL to
 * the system DownloadManager, which writes into a Movies subfolder. Two sets of state are kept
 * both in fields and in SharedPreferences so they survive restarts: the one in-flight ("active")
 * download and the most recent finished ("last") one. onStart reloads them on ioExecutor. An 800
 * ms polling task and the ACTION_DOWNLOAD_COMPLETE broadcast both feed inspectActiveDownload,
 * which dispatches to progress rendering, failure cleanup or finalization. Finished files are
 * probed for codec, duration and bitrate, shown in a history panel and can be deleted.
 */
package com.garmera.channelssaver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MainActivity extends Activity {
    /**
     * SharedPreferences file name; every active, last and legacy key below lives in this one file.
     */
    private static final String PREFS = "saved_media";
    /**
     * Keys for the in-flight download. enqueueDownload writes them together in one commit, and
     * clearActiveState and finalizeCompletedDownload remove them together, so a restart sees
     * either all of them or none.
     */
    private static final String KEY_ACTIVE_ID = "direct_active_id";
    private static final String KEY_ACTIVE_NAME = "direct_active_name";
    private static final String KEY_ACTIVE_EXPECTED = "direct_active_expected";
    private static final String KEY_ACTIVE_AUTHOR = "direct_active_author";
    private static final String KEY_ACTIVE_SOURCE = "direct_active_source";

    /**
     * Keys for the most recent completed download. finalizeCompletedDownload writes them in the
     * same commit that removes the active keys.
     */
    private static final String KEY_LAST_ID = "direct_last_id";
    private static final String KEY_LAST_URI = "direct_last_uri";
    private static final String KEY_LAST_NAME = "direct_last_name";
    private static final String KEY_LAST_EXPECTED = "direct_last_expected";
    private static final String KEY_LAST_ACTUAL = "direct_last_actual";
    private static final String KEY_LAST_SOURCE = "direct_last_source";

    /**
     * Older key names. loadPersistedFields still reads them as fallbacks and clearLastState
     * removes them; LEGACY_PENDING_URI is consumed once by cleanLegacyPendingOutput.
     */
    private static final String LEGACY_LAST_URI = "last_uri";
    private static final String LEGACY_LAST_NAME = "last_name";
    private static final String LEGACY_PENDING_URI = "pending_uri";

    /**
     * Subfolder of the public Movies directory used as the DownloadManager destination, in the
     * media-scan path and in UI text. OUTPUT_RELATIVE_PATH keeps the trailing slash so it can be
     * compared verbatim with a MediaStore RELATIVE_PATH value in cleanLegacyPendingOutput.
     */
    private static final String OUTPUT_DIRECTORY = "视频号下载";
    private static final String OUTPUT_RELATIVE_PATH =
            Environment.DIRECTORY_MOVIES + "/" + OUTPUT_DIRECTORY + "/";

    /**
     * Request code for the login activity; onActivityResult ignores results carrying any other
     * code.
     */
    private static final int REQUEST_YUANBAO_LOGIN = 4101;

    /**
     * Single worker thread, so resolving, restoring, broadcast-driven inspection and deletes run
     * one at a time off the UI thread, in submission order.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Separate scheduler for progress polling. Its ticks can run inspectActiveDownload at the same
     * time as ioExecutor, which is why finalization and the poll handle are guarded by stateLock.
     */
    private final ScheduledExecutorService progressExecutor =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Guards progressTask and completingDownloadId, the two values both executors read and write
     * as check-then-set pairs.
     */
    private final Object stateLock = new Object();

    private DownloadManager downloadManager;
    private ChannelsSaverApp sessionStore;
    private boolean receiverRegistered;
    /**
     * Set first in onDestroy. runUi, inspectActiveDownload and polling check it so queued
     * background work stops touching views after teardown.
     */
    private volatile boolean destroyed;
    /**
     * True only between onStart and onStop. Polling and dialogs are suppressed while false, and
     * the next onStart re-queries DownloadManager instead.
     */
    private volatile boolean started;
    /**
     * True while a resolve, enqueue or delete is in progress. The click handlers, share intake and
     * updateControls all refuse new work while it is set.
     */
    private volatile boolean operationBusy;
    /**
     * Id of the download being tracked. Every check uses "> 0" for "active", so -1 and any
     * non-positive value mean none.
     */
    private volatile long activeDownloadId = -1L;
    private volatile long lastDownloadId = -1L;
    /**
     * Id currently being finalized, so a poll tick and the completion broadcast arriving together
     * finalize it only once.
     */
    private volatile long completingDownloadId = -1L;
    /**
     * Set when finalization failed. It stops startProgressPolling from rescheduling, so the error
     * message stays on screen until the user cancels the download.
     */
    private volatile boolean activeTerminalError;

    private ProgressBar progressBar;
    private TextView statusText;
    private Button downloadButton;
    private Button deleteButton;
    private EditText shareLinkInput;
    private EditText yuanbaoCookieInput;
    private Button connectYuanbaoButton;
    private Button disconnectYuanbaoButton;
    private Button manualCookieToggleButton;
    private TextView yuanbaoSessionStatus;
    private TextView linkPreviewText;
    private Button copyDescriptionButton;
    private AlertDialog downloadConfirmationDialog;
    /**
     * Canonical share URL of the currently rendered preview. It is null whenever the input has
     * changed since the last successful resolve, which restoreTrackedDownloads uses to choose its
     * status text.
     */
    private String resolvedSourceUrl;
    private TextView recentHistoryLabel;
    private TextView recentVideoText;

    /**
     * In-memory mirror of the KEY_ACTIVE_* values, loaded in loadPersistedFields and reset in
     * clearActiveState.
     */
    private String activeDisplayName;
    private long activeExpectedSize;
    private String activeAuthor;
    private String activeSourceUrl;
    private long lastExpectedSize;

    /**
     * Mirror of the KEY_LAST_* values. A non-null lastLocalUri is what makes renderLastDownload
     * show the history panel and enables "delete last".
     */
    private Uri lastLocalUri;
    private String lastDisplayName;
    private String lastSourceUrl;
    private long lastActualSize;
    /**
     * Kept non-null. When nothing could be read it is replaced with a fresh instance, so the
     * render code only has to check for zero or null fields.
     */
    private VideoDetails lastVideoDetails = new VideoDetails();
    private ScheduledFuture<?> progressTask;

    /**
     * Reacts only to completion of the tracked id. Ids from other downloads, or a missing extra
     * (-1), are dropped. Inspection is queued on ioExecutor with fromBroadcast set, so a failure
     * there surfaces a dialog or toast.
     */
    private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            if (id <= 0L || id != activeDownloadId) return;
            ioExecutor.execute(() -> inspectActiveDownload(id, true));
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Clear any web session data left over from earlier runs.
        CookieManager.getInstance().removeAllCookies(null);
        WebStorage.getInstance().deleteAllData();

        shareLinkInput = findViewById(R.id.shareLinkInput);
        yuanbaoCookieInput = findViewById(R.id.yuanbaoCookieInput);
        connectYuanbaoButton = findViewById(R.id.connectYuanbaoButton);
        disconnectYuanbaoButton = findViewById(R.id.disconnectYuanbaoButton);
        manualCookieToggleButton = findViewById(R.id.manualCookieToggleButton);
        yuanbaoSessionStatus = findViewById(R.id.yuanbaoSessionStatus);
        downloadButton = findViewById(R.id.resolveLinkButton);
        copyDescriptionButton = findViewById(R.id.copyDescriptionButton);
        deleteButton = findViewById(R.id.deleteButton);
        progressBar = findViewById(R.id.progressBar);
        statusText = findViewById(R.id.statusText);
        linkPreviewText = findViewById(R.id.linkPreviewText);
        recentHistoryLabel = findViewById(R.id.recentHistoryLabel);
        recentVideoText = findViewById(R.id.recentVideoText);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // The application object holds the temporary cookie and its verified flag for the life of
        // the process, so a recreated activity can pick the session back up.
        sessionStore = (ChannelsSaverApp) getApplication();
        // Re-validates a cookie left by an earlier activity instance in this process and restores
        // the connected button state, or drops the cookie if it no longer validates.
        restoreProcessYuanbaoSession();

        // Fields must be loaded before updateControls below, so the buttons reflect a download
        // that is still active from a previous run.
        loadPersistedFields();
        // Every edit invalidates the preview and dismisses any open confirmation, including
        // programmatic setText calls such as the canonical URL written in
        // resolveAndConfirmDownload or a shared link.
        shareLinkInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                onShareLinkChanged(s == null ? "" : s.toString());
            }
        });
        // Handles a link shared into the app at launch; later shares arrive through onNewIntent.
        fillIncomingShareLink(getIntent());
        connectYuanbaoButton.setOnClickListener(v -> openYuanbaoLogin());
        disconnectYuanbaoButton.setOnClickListener(v -> clearTemporaryYuanbaoSession("已断开"));
        manualCookieToggleButton.setOnClickListener(v -> toggleManualCookieInput());
        downloadButton.setOnClickListener(v -> resolveAndConfirmDownload());
        deleteButton.setOnClickListener(v -> confirmDeleteTrackedDownload());
        updateControls();
        // Placeholder text until restoreTrackedDownloads, queued from onStart, replaces it.
        statusText.setText("正在检查下载状态…");
    }

    @Override protected void onStart() {
        super.onStart();
        started = true;
        // The receiver is registered only while started. A download that completes while the app
        // is stopped is picked up by restoreTrackedDownloads, which queries DownloadManager
        // directly.
        registerDownloadReceiver();
        // Legacy cleanup and restore share the single IO thread, so the cleanup finishes before
        // restoration reads any state.
        ioExecutor.execute(() -> {
            cleanLegacyPendingOutput();
            restoreTrackedDownloads();
        });
    }

    @Override protected void onStop() {
        started = false;
        // Polling stops when the activity is not visible; startProgressPolling also refuses while
        // started is false, so a late tick cannot restart it.
        stopProgressPolling();
        unregisterDownloadReceiver();
        super.onStop();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the latest share rather than the launch
        // intent.
        setIntent(intent);
        fillIncomingShareLink(intent);
    }

    /**
     * The cookie comes from the process session first and falls back to the manual field. A blank
     * cookie opens login instead of resolving. canonicalizeShareUrl and validateTemporaryCookie
     * report bad input as IllegalArgumentException, whose message is shown as-is.
     */
    private void resolveAndConfirmDownload() {
        if (operationBusy || activeDownloadId > 0L) return;

        String cookie = sessionStore.getTemporaryYuanbaoCookie();
        if (cookie == null || cookie.isEmpty()) {
            cookie = yuanbaoCookieInput.getText() == null
                    ? "" : yuanbaoCookieInput.getText().toString();
        }
        if (cookie.trim().isEmpty()) {
            statusText.setText("请先连接当前用户的元宝");
            openYuanbaoLogin();
            return;
        }

        final String rawInput = currentOrClipboardLink();
        if (rawInput.isEmpty()) {
            shareLinkInput.requestFocus();
            statusText.setText("请先粘贴视频号分享链接");
            return;
        }
        final String shareUrl;
        final String cookieValue;
        try {
            shareUrl = SphLinkResolver.canonicalizeShareUrl(rawInput);
            cookieValue = SphLinkResolver.validateTemporaryCookie(cookie);
        } catch (IllegalArgumentException e) {
            statusText.setText(messageOf(e));
            return;
        }
        // Writing the canonical form back triggers onShareLinkChanged. It also lets
        // isResultForCurrentInput match later, because it compares result.sourceShareUrl with the
        // canonicalized input text.
        shareLinkInput.setText(shareUrl);
        linkPreviewText.setVisibility(View.GONE);
        copyDescriptionButton.setVisibility(View.GONE);
        resolvedSourceUrl = null;
        setOperationBusy(true, "正在获取原始视频信息…");
        // Network resolution runs on ioExecutor. Both the success and failure paths return to the
        // UI thread through runUi, which clears operationBusy.
        ioExecutor.execute(() -> {
            try {
                SphLinkResolver.Result result =
                        SphLinkResolver.resolve(shareUrl, cookieValue);
                runUi(() -> {
                    // The input may have been edited while resolving. The result is discarded
                    // unless its source URL still equals the canonical form of the current text.
                    if (!isResultForCurrentInput(result)) {
                        linkPreviewText.setVisibility(View.GONE);
                        copyDescriptionButton.setVisibility(View.GONE);
                        resolvedSourceUrl = null;
                        setOperationBusy(false, "当前链接已变化，已丢弃上一条解析结果");
                        return;
                    }
                    markYuanbaoSessionVerified();
                    setOperationBusy(false, "已获取原始视频信息");
                    renderResolvedPreview(result);
                    showDownloadConfirmation(result);
                });
            } catch (Exception e) {
                runUi(() -> {
                    // Session problems are recognized only by message text in isSessionError. The
                    // stored cookie is then cleared, so the next attempt goes through login.
                    if (isSessionError(e)) {
                        clearTemporaryYuanbaoSession("元宝会话不可用，请重新连接当前用户");
                    }
                    linkPreviewText.setVisibility(View.GONE);
                    copyDescriptionButton.setVisibility(View.GONE);
                    resolvedSourceUrl = null;
                    setOperationBusy(false, "解析失败：" + messageOf(e));
                });
            }
        });
    }

    /**
     * Builds the inline preview with the description cut to 280 characters and records
     * resolvedSourceUrl. The copy button is rebound to this result's full, uncut description.
     */
    private void renderResolvedPreview(SphLinkResolver.Result result) {
        StringBuilder preview = new StringBuilder("当前链接已识别：")
                .append(result.author);
        if (!result.description.isEmpty()) {
            preview.append("\n").append(compact(result.description, 280));
        }
        preview.append("\n\n远端原始文件（预估）：")
                .append(readableSize(result.expectedSizeBytes));
        linkPreviewText.setText(preview.toString());
        linkPreviewText.setVisibility(View.VISIBLE);
        resolvedSourceUrl = result.sourceShareUrl;
        if (result.description.isEmpty()) {
            copyDescriptionButton.setVisibility(View.GONE);
        } else {
            copyDescriptionButton.setOnClickListener(
                    v -> copyVideoDescription(result.description));
            copyDescriptionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the activity is stopped or finishing, no dialog is shown. The preview stays and the user
     * can resolve again.
     */
    private void showDownloadConfirmation(SphLinkResolver.Result result) {
        if (destroyed || !started || isFinishing()) return;

        StringBuilder message = new StringBuilder();
        message.append("作者：").append(result.author);
        if (!result.description.isEmpty()) {
            message.append("\n\n").append(compact(result.description, 420));
        }
        message.append("\n\n远端预估大小：")
                .append(readableSize(result.expectedSizeBytes))
                .append("\n视频将由手机直接下载到 Movies/")
                .append(OUTPUT_DIRECTORY)
                .append("。");

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("下载原始视频？")
                .setMessage(message.toString())
                .setNegativeButton("取消", (d, w) ->
                        statusText.setText("已解析，尚未开始下载"))
                .setPositiveButton("开始下载", (d, w) -> enqueueDownload(result));
        // The listener passed here is null. The real one is attached to the button itself in
        // onShow, so copying the text does not close the dialog; AlertDialog dismisses itself only
        // through the DialogInterface listener path.
        if (!result.description.isEmpty()) {
            builder.setNeutralButton("复制文案", null);
        }
        // At most one confirmation is shown at a time; a newer resolve replaces the older dialog.
        if (downloadConfirmationDialog != null
                && downloadConfirmationDialog.isShowing()) {
            downloadConfirmationDialog.dismiss();
        }
        final AlertDialog dialog = builder.create();
        downloadConfirmationDialog = dialog;
        // Clears the field only if it still refers to this dialog. Dismissing a replaced dialog
        // therefore cannot null out the reference to its newer successor.
        dialog.setOnDismissListener(candidate -> {
            if (downloadConfirmationDialog == dialog) {
                downloadConfirmationDialog = null;
            }
        });
        dialog.setOnShowListener(candidate -> {
            Button neutralButton =
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setOnClickListener(
                        view -> copyVideoDescription(result.description));
            }
        });
        dialog.show();
    }

    /**
     * Copies the full, uncompacted description. Both the preview button and the dialog's neutral
     * button use it.
     */
    private void copyVideoDescription(String description) {
        if (description == null || description.isEmpty()) {
            statusText.setText("这条视频没有可复制的文案");
            return;
        }
        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) {
            statusText.setText("系统剪贴板不可用");
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("视频号视频文案", description));
        statusText.setText("已复制完整视频文案");
        Toast.makeText(this, "已复制完整视频文案", Toast.LENGTH_SHORT).show();
    }

    /**
     * Called from the dialog's positive button on the UI thread. The busy, active and
     * current-input checks are repeated because state or the link may have changed while the
     * dialog was open.
     */
    private void enqueueDownload(SphLinkResolver.Result result) {
        if (operationBusy || activeDownloadId > 0L) return;
        if (!isResultForCurrentInput(result)) {
            linkPreviewText.setVisibility(View.GONE);
            copyDescriptionButton.setVisibility(View.GONE);
            resolvedSourceUrl = null;
            statusText.setText("当前链接已变化，请重新解析后再下载");
            return;
        }
        setOperationBusy(true, "正在交给系统下载…");
        long queuedId = -1L;
        // The name embeds the cleaned author and a millisecond timestamp, so consecutive downloads
        // from the same author get distinct files.
        String displayName = buildDisplayName(result.author);
        String sourceUrl = result.sourceShareUrl;
        try {
            // The destination resolves to Movies/OUTPUT_DIRECTORY/displayName. Metered networks
            // are allowed and roaming is not; a download held back by these rules shows up as
            // paused in renderActiveProgress.
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(result.originalUrl))
                    .setTitle(displayName)
                    .setDescription("视频号原始视频 · " + result.author)
                    .setMimeType("video/mp4")
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(false)
                    .setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_MOVIES,
                            OUTPUT_DIRECTORY + "/" + displayName);
            queuedId = downloadManager.enqueue(request);
            // commit is synchronous, so the persisted active state exists before the id is
            // trusted. If the write fails, the queued download is removed so nothing is left in
            // DownloadManager that no stored state refers to.
            boolean wrote = preferences().edit()
                    .putLong(KEY_ACTIVE_ID, queuedId)
                    .putString(KEY_ACTIVE_NAME, displayName)
                    .putLong(KEY_ACTIVE_EXPECTED, result.expectedSizeBytes)
                    .putString(KEY_ACTIVE_AUTHOR, result.author)
                    .putString(KEY_ACTIVE_SOURCE, sourceUrl)
                    .commit();
            if (!wrote) {
                downloadManager.remove(queuedId);
                throw new IllegalStateException("无法保存下载任务状态");
            }
            // In-memory fields are set only after the preferences write succeeded, keeping memory
            // and storage consistent.
            activeDownloadId = queuedId;
            activeDisplayName = displayName;
            activeExpectedSize = result.expectedSizeBytes;
            activeAuthor = result.author;
            activeSourceUrl = sourceUrl;
            activeTerminalError = false;
            setOperationBusy(false, "已开始下载：0 B / " + readableSize(activeExpectedSize));
            startProgressPolling(queuedId);
        } catch (Exception e) {
            // Any failure after enqueue removes the queued task; errors from that removal are
            // ignored so the original failure message is the one shown.
            if (queuedId > 0L) {
                try { downloadManager.remove(queuedId); } catch (Exception ignored) {}
            }
            // Also deletes any active keys, in case the failure happened after they were written.
            clearActiveState();
            setOperationBusy(false, "无法开始下载：" + messageOf(e));
        }
    }

    /**
     * Runs on ioExecutor from onStart. An active download is inspected once, which may start
     * polling. Otherwise the last completed download is re-verified and the UI refreshed.
     */
    private void restoreTrackedDownloads() {
        long id = activeDownloadId;
        if (id > 0L) {
            inspectActiveDownload(id, false);
            return;
        }
        loadLastCompletedDownload();
        runUi(() -> {
            // Status text is replaced only when idle. It distinguishes an unresolved link in the
            // field, no history at all, and ready with history.
            if (!operationBusy && activeDownloadId <= 0L) {
                String currentLink = shareLinkInput.getText() == null
                        ? "" : shareLinkInput.getText().toString().trim();
                if (!currentLink.isEmpty() && resolvedSourceUrl == null) {
                    statusText.setText("当前链接尚未解析；下方“上一次已保存”仅是历史记录");
                } else {
                    statusText.setText(lastLocalUri == null
                            ? "粘贴分享链接即可下载，无需先在微信中播放"
                            : "就绪，可继续下载下一条视频");
                }
            }
            updateControls();
            renderLastDownload();
        });
    }

    /**
     * Central dispatcher for polling ticks, the completion broadcast and restore. Calls for ids
     * that are no longer tracked return immediately. A null snapshot means DownloadManager has no
     * row for the id or the query failed, and both are treated as the task being gone.
     */
    private void inspectActiveDownload(long id, boolean fromBroadcast) {
        if (id <= 0L || id != activeDownloadId || destroyed) return;
        DownloadSnapshot snapshot = queryDownload(id);
        if (snapshot == null) {
            clearActiveState();
            runUi(() -> {
                statusText.setText("系统中已找不到当前下载任务，可重新下载");
                updateControls();
            });
            return;
        }

        switch (snapshot.status) {
            case DownloadManager.STATUS_FAILED:
                handleFailedDownload(id, snapshot.reason, fromBroadcast);
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                finalizeCompletedDownload(id, snapshot, fromBroadcast);
                break;
            case DownloadManager.STATUS_PAUSED:
            case DownloadManager.STATUS_PENDING:
            case DownloadManager.STATUS_RUNNING:
                // A live status clears any earlier terminal error and ensures polling is running;
                // startProgressPolling ignores the request if a task is already scheduled.
                activeTerminalError = false;
                runUi(() -> renderActiveProgress(snapshot));
                startProgressPolling(id);
                break;
            // Any status outside the known five leaves state untouched and waits for the next tick
            // or broadcast.
            default:
                runUi(() -> {
                    statusText.setText("正在等待系统下载状态…");
                    updateControls();
                });
                break;
        }
    }

    /**
     * The poller and the broadcast can both reach this for the same id. The check-and-set under
     * stateLock lets exactly one caller proceed, and it also returns if the id is no longer
     * active.
     */
    private void finalizeCompletedDownload(long id, DownloadSnapshot snapshot, boolean fromBroadcast) {
        // 同一任务只由一个线程完成收尾。
        synchronized (stateLock) {
            if (completingDownloadId == id || id != activeDownloadId) return;
            completingDownloadId = id;
        }
        // Polling is stopped before the slow file analysis. Further ticks would also return at the
        // guard, since completingDownloadId is set.
        stopProgressPolling();
        // Active fields are copied to locals before they are cleared further down, so the summary
        // and the stored record use consistent values.
        String displayName = activeDisplayName;
        String author = activeAuthor;
        String sourceUrl = activeSourceUrl;
        long expectedSize = activeExpectedSize;
        try {
            Uri downloadProviderUri = downloadManager.getUriForDownloadedFile(id);
            // The MediaStore URI is preferred only if it parses as a content: URI and can actually
            // be opened. Otherwise the DownloadManager URI is used.
            Uri mediaProviderUri = parseContentUri(snapshot.mediaProviderUri);
            Uri localUri = null;
            if (mediaProviderUri != null && canOpen(mediaProviderUri)) {
                // Prefer the MediaStore entry when it can be opened.
                localUri = mediaProviderUri;
            } else if (downloadProviderUri != null) {
                localUri = downloadProviderUri;
            }
            if (localUri == null) {
                throw new IllegalStateException("系统已完成下载，但无法打开本地文件");
            }
            // Size comes from the file descriptor and falls back to DownloadManager's byte count.
            // If both are zero or unknown, the download is treated as failed.
            long actualSize = fileSize(localUri);
            if (actualSize <= 0L) actualSize = snapshot.downloadedBytes;
            if (actualSize <= 0L) {
                throw new IllegalStateException("下载文件大小为 0");
            }
            // Analysis is capped at 15 seconds and yields empty details on timeout, so the
            // completion record is saved even if metadata cannot be read.
            VideoDetails details = analyzeVideoWithTimeout(localUri, actualSize);
            // Scans the same public path the request wrote to, so media apps index the new file.
            scanDownloadedFile(displayName);

            // One commit swaps the active keys for the last keys. A restart therefore sees either
            // the download still active or already recorded as last, never both.
            boolean wrote = preferences().edit()
                    .remove(KEY_ACTIVE_ID)
                    .remove(KEY_ACTIVE_NAME)
                    .remove(KEY_ACTIVE_EXPECTED)
                    .remove(KEY_ACTIVE_AUTHOR)
                    .remove(KEY_ACTIVE_SOURCE)
                    .putLong(KEY_LAST_ID, id)
                    .putString(KEY_LAST_URI, localUri.toString())
                    .putString(KEY_LAST_NAME, displayName)
                    .putLong(KEY_LAST_EXPECTED, expectedSize)
                    .putLong(KEY_LAST_ACTUAL, actualSize)
                    .putString(KEY_LAST_SOURCE, sourceUrl)
                    .commit();
            if (!wrote) {
                throw new IllegalStateException("无法保存已完成视频的信息");
            }

            // Memory is updated only after the swap has been persisted.
            activeDownloadId = -1L;
            activeDisplayName = null;
            activeAuthor = null;
            activeSourceUrl = null;
            activeExpectedSize = 0L;
            activeTerminalError = false;
            lastDownloadId = id;
            lastLocalUri = localUri;
            lastDisplayName = displayName;
            lastSourceUrl = sourceUrl;
            lastExpectedSize = expectedSize;
            lastActualSize = actualSize;
            lastVideoDetails = details;
            // The completion lock is released after activeDownloadId is already -1, so any late
            // tick fails the id check instead of finalizing again.
            synchronized (stateLock) { completingDownloadId = -1L; }

            String summary = buildCompletionSummary(author, expectedSize, actualSize);
            runUi(() -> {
                statusText.setText(summary);
                updateControls();
                renderLastDownload();
                showCompletionDialog(summary);
            });
        } catch (Exception e) {
            // On failure the active id is kept, so the delete button stays in "cancel" mode.
            // activeTerminalError blocks polling from restarting and overwriting this message.
            synchronized (stateLock) { completingDownloadId = -1L; }
            // 保留下载任务状态，供用户手动删除清理。
            activeTerminalError = true;
            runUi(() -> {
                statusText.setText("下载文件需要处理：" + messageOf(e)
                        + "\n可用下方按钮删除当前文件后重试");
                progressBar.setVisibility(View.GONE);
                updateControls();
                if (fromBroadcast) {
                    Toast.makeText(this, "下载文件需要处理", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Removing the failed task from DownloadManager also removes its partial data. Restore calls
     * this with fromBroadcast false, which shows only the status text and no dialog.
     */
    private void handleFailedDownload(long id, int reason, boolean fromBroadcast) {
        if (id != activeDownloadId) return;
        stopProgressPolling();
        String message = downloadFailureText(reason);
        try { downloadManager.remove(id); } catch (Exception ignored) {}
        clearActiveState();
        runUi(() -> {
            statusText.setText("下载失败：" + message + "（已清理未完成任务）");
            progressBar.setVisibility(View.GONE);
            updateControls();
            if (fromBroadcast) {
                new AlertDialog.Builder(this)
                        .setTitle("下载失败")
                        .setMessage(message + "\n\n未完成任务已清理，可直接重试。")
                        .setPositiveButton("知道了", null)
                        .show();
            }
        });
    }

    /**
     * The total comes from DownloadManager and falls back to the resolver's estimate when the size
     * is not yet known. For example, 25,000,000 of 100,000,000 bytes gives 25%. With a 90 MB
     * estimate and 95 MB received, min(100, 105) caps it at 100. With no total at all, the bar is
     * indeterminate and no percentage is shown.
     */
    private void renderActiveProgress(DownloadSnapshot snapshot) {
        if (snapshot.id != activeDownloadId || destroyed) return;
        long total = snapshot.totalBytes > 0L ? snapshot.totalBytes : activeExpectedSize;
        long downloaded = Math.max(0L, snapshot.downloadedBytes);
        int percent = total > 0L ? (int) Math.min(100L, downloaded * 100L / total) : 0;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(total <= 0L);
        if (total > 0L) progressBar.setProgress(percent);

        String state;
        if (snapshot.status == DownloadManager.STATUS_PENDING) {
            state = "等待系统开始下载";
        } else if (snapshot.status == DownloadManager.STATUS_PAUSED) {
            state = "下载已暂停：" + pausedReasonText(snapshot.reason);
        } else {
            state = "正在下载";
        }

        String progress = readableSize(downloaded)
                + (total > 0L ? " / " + readableSize(total) + "（" + percent + "%）" : "");
        // Appends the last path segment of the share URL, up to 68 characters, so the user can
        // tell which link is downloading.
        String linkId = shareId(activeSourceUrl);
        statusText.setText(state + (linkId.isEmpty() ? "" : " [" + linkId + "]")
                + " · " + progress);
        updateControls();
    }

    /**
     * Guards cover every reason not to poll. The check and the schedule happen under the lock, so
     * only one polling task exists at a time. With a fixed delay, a slow inspection does not
     * overlap the next tick.
     */
    private void startProgressPolling(long id) {
        if (destroyed || !started || id <= 0L || id != activeDownloadId || activeTerminalError) return;
        synchronized (stateLock) {
            if (progressTask != null && !progressTask.isDone()) return;
            progressTask = progressExecutor.scheduleWithFixedDelay(
                    () -> inspectActiveDownload(id, false), 800L, 800L, TimeUnit.MILLISECONDS);
        }
    }

    private void stopProgressPolling() {
        ScheduledFuture<?> task;
        synchronized (stateLock) {
            task = progressTask;
            progressTask = null;
        }
        // cancel(false) lets a tick that is already running finish; that tick's own id and
        // destroyed checks keep it harmless.
        if (task != null) task.cancel(false);
    }

    /**
     * Returns null when there is no matching row or on any query error. The MediaStore column may
     * be absent or null, so it is read with getColumnIndex rather than getColumnIndexOrThrow.
     */
    private DownloadSnapshot queryDownload(long id) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        try (Cursor cursor = downloadManager.query(query)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
            long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            String mediaUri = null;
            int mediaUriColumn = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIAPROVIDER_URI);
            if (mediaUriColumn >= 0 && !cursor.isNull(mediaUriColumn)) {
                mediaUri = cursor.getString(mediaUriColumn);
            }
            return new DownloadSnapshot(id, status, reason, downloaded, total, mediaUri);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Prefers a fresh DownloadManager URI when the task still exists and succeeded, and otherwise
     * uses the stored URI. If neither opens or the size reads as zero, the history is forgotten.
     * Runs on ioExecutor, and the refreshed URI and size are saved asynchronously.
     */
    private void loadLastCompletedDownload() {
        Uri uri = null;
        DownloadSnapshot snapshot = lastDownloadId > 0L ? queryDownload(lastDownloadId) : null;
        if (snapshot != null && snapshot.status == DownloadManager.STATUS_SUCCESSFUL) {
            uri = downloadManager.getUriForDownloadedFile(lastDownloadId);
        }
        if (uri == null) uri = lastLocalUri;
        if (uri == null || !canOpen(uri)) {
            clearLastState();
            return;
        }
        long actual = fileSize(uri);
        if (actual <= 0L && snapshot != null) actual = snapshot.downloadedBytes;
        if (actual <= 0L) {
            clearLastState();
            return;
        }
        lastLocalUri = uri;
        lastActualSize = actual;
        lastVideoDetails = analyzeVideoWithTimeout(uri, actual);
        preferences().edit()
                .putString(KEY_LAST_URI, uri.toString())
                .putLong(KEY_LAST_ACTUAL, actual)
                .apply();
    }

    /**
     * Two modes, matching the label updateControls puts on deleteButton: cancel the active
     * download, or permanently delete the last saved file.
     */
    private void confirmDeleteTrackedDownload() {
        if (operationBusy) return;
        if (activeDownloadId > 0L) {
            String name = activeDisplayName == null ? "当前下载" : activeDisplayName;
            new AlertDialog.Builder(this)
                    .setTitle("取消并删除当前下载？")
                    .setMessage("将停止“" + name + "”，并删除系统已写入的未完成数据。")
                    .setNegativeButton("保留下载", null)
                    .setPositiveButton("取消并删除", (d, w) -> deleteActiveDownload())
                    .show();
        } else if (lastLocalUri != null || lastDownloadId > 0L) {
            String name = lastDisplayName == null ? "上一次保存的视频" : lastDisplayName;
            new AlertDialog.Builder(this)
                    .setTitle("删除上一次保存的视频？")
                    .setMessage("将从手机永久删除“" + name + "”（"
                            + readableSize(lastActualSize) + "）。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("删除", (d, w) -> deleteLastDownload())
                    .show();
        }
    }

    /**
     * Polling stops on the UI thread before removal, so no tick re-inspects an id that is about to
     * disappear. remove and the state reset run on ioExecutor.
     */
    private void deleteActiveDownload() {
        long id = activeDownloadId;
        if (id <= 0L) return;
        setOperationBusy(true, "正在取消并清理当前下载…");
        stopProgressPolling();
        ioExecutor.execute(() -> {
            try {
                downloadManager.remove(id);
                clearActiveState();
                runUi(() -> {
                    setOperationBusy(false, "已取消下载并清理未完成数据");
                    renderLastDownload();
                    Toast.makeText(this, "当前下载已删除", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                runUi(() -> setOperationBusy(false, "清理失败：" + messageOf(e)));
            }
        });
    }

    /**
     * Tries DownloadManager.remove first, then a content-resolver delete of the URI. It counts as
     * success if either deleted a row, or if the file can no longer be opened (for example,
     * already deleted elsewhere). Only a file that still opens after both attempts raises an
     * error.
     */
    private void deleteLastDownload() {
        long id = lastDownloadId;
        Uri uri = lastLocalUri;
        setOperationBusy(true, "正在删除上一次保存的视频…");
        ioExecutor.execute(() -> {
            int deleted = 0;
            try {
                if (id > 0L) deleted = downloadManager.remove(id);
                if (deleted <= 0 && uri != null) deleted = getContentResolver().delete(uri, null, null);
                if (deleted <= 0 && uri != null && canOpen(uri)) {
                    throw new IllegalStateException("系统未允许删除该视频");
                }
                clearLastState();
                runUi(() -> {
                    setOperationBusy(false, "已从手机删除上一次保存的视频");
                    renderLastDownload();
                    Toast.makeText(this, "视频已删除", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                runUi(() -> setOperationBusy(false, "删除失败：" + messageOf(e)));
            }
        });
    }

    /**
     * The panel is hidden when there is no lastLocalUri. Each metric that analysis left at zero or
     * null is shown with a placeholder instead of a fabricated value.
     */
    private void renderLastDownload() {
        if (lastLocalUri == null) {
            recentHistoryLabel.setVisibility(View.GONE);
            recentVideoText.setVisibility(View.GONE);
            return;
        }
        VideoDetails d = lastVideoDetails;
        StringBuilder text = new StringBuilder();
        text.append("文件：").append(lastDisplayName == null ? "视频号原始视频" : lastDisplayName)
            .append("\n来源链接：").append(lastSourceUrl == null ? "旧版本未记录" : lastSourceUrl)
            .append("\n远端预估：").append(lastExpectedSize > 0L ? readableSize(lastExpectedSize) : "未提供")
            .append("\n本地实际：").append(readableSize(lastActualSize))
            .append("\n").append(sizeComparisonText(lastExpectedSize, lastActualSize))
            .append("\n时长：").append(d.durationMs > 0L ? readableDuration(d.durationMs) : "无法读取")
            .append("\n分辨率：").append(d.width > 0 && d.height > 0
                    ? d.width + " × " + d.height : "无法读取")
            .append("\n视频编码：").append(d.codec == null ? "无法读取" : d.codec)
            .append("\n编码档次：").append(d.profile == null ? "无法读取" : d.profile)
            .append("\n帧率：").append(d.frameRate > 0f ? readableFrameRate(d.frameRate) : "无法读取")
            .append("\n总平均码率：").append(d.averageBitrateBps > 0L
                    ? readableBitrate(d.averageBitrateBps) : "无法计算")
            .append("\n保存位置：Movies/").append(OUTPUT_DIRECTORY);
        recentVideoText.setText(text.toString());
        recentHistoryLabel.setVisibility(View.VISIBLE);
        recentVideoText.setVisibility(View.VISIBLE);
    }

    /**
     * Analysis runs on a fresh daemon thread so a stuck media parser holds the calling IO thread
     * for at most 15 seconds and does not keep the process alive. Timeout, analysis exceptions and
     * interruption all yield an empty VideoDetails.
     */
    private VideoDetails analyzeVideoWithTimeout(Uri uri, long actualSize) {
        FutureTask<VideoDetails> task =
                new FutureTask<>(() -> analyzeVideo(uri, actualSize));
        Thread worker = new Thread(task, "downloaded-video-metadata");
        worker.setDaemon(true);
        worker.start();
        try {
            return task.get(15L, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            task.cancel(true);
            return new VideoDetails();
        } catch (ExecutionException | InterruptedException e) {
            task.cancel(true);
            // Restores the interrupt flag so code above this call, such as executor shutdown, can
            // still see it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return new VideoDetails();
        }
    }

    /**
     * Three sources are used in order: the header scan for codec, MediaMetadataRetriever for
     * duration, size, rotation and frame rate, then the first video track from MediaExtractor. The
     * extractor only fills fields still at zero, except codec and profile, which it overrides.
     */
    private VideoDetails analyzeVideo(Uri uri, long actualSize) {
        VideoDetails d = new VideoDetails();
        // 先扫描容器头部识别编码，再用系统解析器补充其余信息。
        d.codec = detectContainerCodec(uri);
        int rotation = 0;
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        try {
            metadata.setDataSource(this, uri);
            d.durationMs = parseLong(metadata.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));
            d.width = (int) parseLong(metadata.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            d.height = (int) parseLong(metadata.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rotation = (int) parseLong(metadata.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            d.frameRate = parseFloat(metadata.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE));
            // Fallback frame rate from frame count over duration. For example, 900 frames over
            // 30,000 ms gives 900 × 1000 / 30,000 = 30 fps.
            if (d.frameRate <= 0f && d.durationMs > 0L) {
                long frames = parseLong(metadata.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
                if (frames > 0L) d.frameRate = frames * 1000f / d.durationMs;
            }
        } catch (Exception ignored) {
        } finally {
            try { metadata.release(); } catch (Exception ignored) {}
        }

        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(this, uri, null);
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat format = extractor.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null || !mime.startsWith("video/")) continue;
                // A known track MIME replaces the header-scan guess; see readableCodec for unknown
                // types.
                d.codec = readableCodec(mime, d.codec);
                if (d.width <= 0 && format.containsKey(MediaFormat.KEY_WIDTH)) {
                    d.width = format.getInteger(MediaFormat.KEY_WIDTH);
                }
                if (d.height <= 0 && format.containsKey(MediaFormat.KEY_HEIGHT)) {
                    d.height = format.getInteger(MediaFormat.KEY_HEIGHT);
                }
                if (d.durationMs <= 0L && format.containsKey(MediaFormat.KEY_DURATION)) {
                    // KEY_DURATION is in microseconds; dividing by 1000 gives the milliseconds
                    // used everywhere else.
                    d.durationMs = format.getLong(MediaFormat.KEY_DURATION) / 1000L;
                }
                if (d.frameRate <= 0f && format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    Number frameRate = format.getNumber(MediaFormat.KEY_FRAME_RATE);
                    if (frameRate != null) d.frameRate = frameRate.floatValue();
                }
                if (format.containsKey(MediaFormat.KEY_PROFILE)) {
                    d.profile = readableProfile(mime, format.getInteger(MediaFormat.KEY_PROFILE));
                }
                // Only the first video track is examined.
                break;
            }
        } catch (Exception ignored) {
        } finally {
            extractor.release();
        }

        // Swaps to display orientation. For example, 1920 × 1080 with rotation 90 is shown as 1080
        // × 1920. The swap applies whichever source supplied the dimensions.
        if (rotation == 90 || rotation == 270) {
            int previousWidth = d.width;
            d.width = d.height;
            d.height = previousWidth;
        }
        // For example, 50,000,000 bytes over 20,000 ms gives 50,000,000 × 8000 / 20,000 =
        // 20,000,000 bps, displayed as 20.00 Mbps.
        if (actualSize > 0L && d.durationMs > 0L) {
            // 带容器开销的总体 bps：字节 × 8 ÷ 毫秒 × 1000。
            d.averageBitrateBps = actualSize * 8000L / d.durationMs;
        }
        return d;
    }

    private String detectContainerCodec(Uri uri) {
        // 只读取开头有限字节寻找 ISO-BMFF 的 codec 四字符码，避免为了展示编码而重新完整读取原视频。
        byte[] header = new byte[1024 * 1024];
        // The loop is needed because read may return fewer bytes than requested. It stops at end
        // of stream or when 1 MiB is buffered; total is how many bytes are valid.
        int total = 0;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            while (total < header.length) {
                int read = in.read(header, total, header.length - total);
                if (read < 0) break;
                total += read;
            }
        } catch (Exception ignored) {
            return null;
        }
        // Markers are checked from newest codec to oldest, and the first one found wins. A header
        // matching nothing returns null, leaving the codec to the extractor.
        if (containsAscii(header, total, "vvcC") || containsAscii(header, total, "vvc1")
                || containsAscii(header, total, "vvi1")) return "H.266 / VVC";
        if (containsAscii(header, total, "hvcC") || containsAscii(header, total, "hvc1")
                || containsAscii(header, total, "hev1")) return "H.265 / HEVC";
        if (containsAscii(header, total, "avcC") || containsAscii(header, total, "avc1")) {
            return "H.264 / AVC";
        }
        if (containsAscii(header, total, "av01")) return "AV1";
        if (containsAscii(header, total, "vp09")) return "VP9";
        return null;
    }

    /**
     * Known MIME types map to fixed labels. Other types use the uppercased subtype, so
     * "video/mp4v-es" becomes "MP4V-ES". The fallback is used only when the MIME string has no
     * slash.
     */
    private static String readableCodec(String mime, String fallback) {
        if ("video/vvc".equals(mime)) return "H.266 / VVC";
        if ("video/hevc".equals(mime)) return "H.265 / HEVC";
        if ("video/avc".equals(mime)) return "H.264 / AVC";
        if ("video/av01".equals(mime)) return "AV1";
        if ("video/x-vnd.on2.vp9".equals(mime)) return "VP9";
        int slash = mime.indexOf('/');
        return slash >= 0 ? mime.substring(slash + 1).toUpperCase(Locale.ROOT)
                : (fallback == null ? mime : fallback);
    }

    /**
     * Only AVC and HEVC profile constants get names. Any other positive value becomes "Profile n",
     * and zero or negative returns null, which renders as unreadable.
     */
    private static String readableProfile(String mime, int profile) {
        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
            if (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline) return "Baseline";
            if (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain) return "Main";
            if (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileExtended) return "Extended";
            if (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) return "High";
            if (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10) return "High 10";
            if (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422) return "High 4:2:2";
            if (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444) return "High 4:4:4";
            if (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline) {
                return "Constrained Baseline";
            }
            if (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh) {
                return "Constrained High";
            }
        } else if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime)) {
            if (profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain) return "Main";
            if (profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10) return "Main 10";
            if (profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMainStill) {
                return "Main Still Picture";
            }
            if (profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10) {
                return "Main 10 HDR10";
            }
            if (profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus) {
                return "Main 10 HDR10+";
            }
        }
        return profile > 0 ? "Profile " + profile : null;
    }

    /**
     * Returns 0 on any failure. getStatSize can also report a negative value for non-file
     * descriptors, and callers treat anything up to zero as unknown.
     */
    private long fileSize(Uri uri) {
        try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r")) {
            return descriptor == null ? 0L : descriptor.getStatSize();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Probes readability by actually opening the descriptor; any exception counts as not openable.
     */
    private boolean canOpen(Uri uri) {
        try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r")) {
            return descriptor != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rejects blank strings and non-content schemes such as file:, so only URIs usable with the
     * content resolver are returned.
     */
    private static Uri parseContentUri(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        try {
            Uri uri = Uri.parse(value);
            return "content".equals(uri.getScheme()) ? uri : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rebuilds the same path that setDestinationInExternalPublicDir used in enqueueDownload, so
     * the scan targets the downloaded file.
     */
    private void scanDownloadedFile(String displayName) {
        if (displayName == null || displayName.isEmpty()) return;
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), OUTPUT_DIRECTORY + "/" + displayName);
        MediaScannerConnection.scanFile(this,
                new String[]{file.getAbsolutePath()},
                new String[]{"video/mp4"}, null);
    }

    /**
     * The old pending entry is deleted only if it is still pending, in this app's output folder
     * and owned by this package. The key is removed in finally, so the check runs at most once
     * even when the query throws.
     */
    private void cleanLegacyPendingOutput() {
        String value = preferences().getString(LEGACY_PENDING_URI, null);
        if (value == null) return;
        try {
            Uri uri = Uri.parse(value);
            String[] columns = {
                    MediaStore.Video.Media.IS_PENDING,
                    MediaStore.Video.Media.RELATIVE_PATH,
                    MediaStore.Video.Media.OWNER_PACKAGE_NAME
            };
            try (Cursor cursor = getContentResolver().query(uri, columns, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()
                        && cursor.getInt(0) == 1
                        && OUTPUT_RELATIVE_PATH.equals(cursor.getString(1))
                        && getPackageName().equals(cursor.getString(2))) {
                    getContentResolver().delete(uri, null, null);
                }
            }
        } catch (Exception ignored) {
        } finally {
            preferences().edit().remove(LEGACY_PENDING_URI).apply();
        }
    }

    /**
     * Runs on the UI thread in onCreate. New keys win over legacy ones through nested defaults. A
     * URI string that fails to parse leaves lastLocalUri null.
     */
    private void loadPersistedFields() {
        SharedPreferences p = preferences();
        activeDownloadId = p.getLong(KEY_ACTIVE_ID, -1L);
        activeDisplayName = p.getString(KEY_ACTIVE_NAME, null);
        activeExpectedSize = p.getLong(KEY_ACTIVE_EXPECTED, 0L);
        activeAuthor = p.getString(KEY_ACTIVE_AUTHOR, null);
        activeSourceUrl = p.getString(KEY_ACTIVE_SOURCE, null);

        lastDownloadId = p.getLong(KEY_LAST_ID, -1L);
        lastDisplayName = p.getString(KEY_LAST_NAME, p.getString(LEGACY_LAST_NAME, null));
        lastExpectedSize = p.getLong(KEY_LAST_EXPECTED, 0L);
        lastActualSize = p.getLong(KEY_LAST_ACTUAL, 0L);
        lastSourceUrl = p.getString(KEY_LAST_SOURCE, null);
        String uri = p.getString(KEY_LAST_URI, p.getString(LEGACY_LAST_URI, null));
        if (uri != null) {
            try { lastLocalUri = Uri.parse(uri); }
            catch (Exception e) { lastLocalUri = null; }
        }
        // 移除旧版本遗留的状态键。
        p.edit()
                .remove("capture_active")
                .remove("capture_baseline")
                .remove("capture_started_at")
                .remove("save_in_progress")
                .remove("last_save_result")
                .remove("last_save_result_at")
                .apply();
    }

    /**
     * The in-memory reset happens immediately and the preferences removal is asynchronous;
     * completingDownloadId is reset under the lock it is normally set with.
     */
    private void clearActiveState() {
        activeDownloadId = -1L;
        activeDisplayName = null;
        activeExpectedSize = 0L;
        activeAuthor = null;
        activeSourceUrl = null;
        activeTerminalError = false;
        synchronized (stateLock) { completingDownloadId = -1L; }
        preferences().edit()
                .remove(KEY_ACTIVE_ID)
                .remove(KEY_ACTIVE_NAME)
                .remove(KEY_ACTIVE_EXPECTED)
                .remove(KEY_ACTIVE_AUTHOR)
                .remove(KEY_ACTIVE_SOURCE)
                .apply();
    }

    /**
     * Resets every last-download field and key, including the legacy fallbacks, so
     * loadPersistedFields cannot resurrect an old record.
     */
    private void clearLastState() {
        lastDownloadId = -1L;
        lastLocalUri = null;
        lastDisplayName = null;
        lastSourceUrl = null;
        lastExpectedSize = 0L;
        lastActualSize = 0L;
        lastVideoDetails = new VideoDetails();
        preferences().edit()
                .remove(KEY_LAST_ID)
                .remove(KEY_LAST_URI)
                .remove(KEY_LAST_NAME)
                .remove(KEY_LAST_EXPECTED)
                .remove(KEY_LAST_ACTUAL)
                .remove(KEY_LAST_SOURCE)
                .remove(LEGACY_LAST_URI)
                .remove(LEGACY_LAST_NAME)
                .apply();
    }

    /**
     * When work ends while a download is active, the progress bar is left visible, because
     * renderActiveProgress owns it in that state.
     */
    private void setOperationBusy(boolean busy, String message) {
        operationBusy = busy;
        statusText.setText(message);
        if (busy) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        } else if (activeDownloadId <= 0L) {
            progressBar.setVisibility(View.GONE);
        }
        updateControls();
    }

    /**
     * Everything except delete is disabled while busy or while a download is active. Delete is
     * enabled when there is an active download to cancel or a last download to remove.
     */
    private void updateControls() {
        boolean active = activeDownloadId > 0L;
        shareLinkInput.setEnabled(!operationBusy && !active);
        downloadButton.setEnabled(!operationBusy && !active);
        connectYuanbaoButton.setEnabled(!operationBusy && !active);
        disconnectYuanbaoButton.setEnabled(!operationBusy && !active);
        manualCookieToggleButton.setEnabled(!operationBusy && !active);
        deleteButton.setEnabled(!operationBusy && (active
                || lastLocalUri != null || lastDownloadId > 0L));
        deleteButton.setText(active ? "取消下载" : "删除上次");
    }

    private void registerDownloadReceiver() {
        if (receiverRegistered) return;
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Runtime receivers take an export flag starting with API 33. Exported is chosen because
        // the completion broadcast comes from the system download provider, which runs outside
        // this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadCompleteReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadCompleteReceiver, filter);
        }
        receiverRegistered = true;
    }

    private void unregisterDownloadReceiver() {
        if (!receiverRegistered) return;
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
        // that is ignored and the flag is reset either way.
        try { unregisterReceiver(downloadCompleteReceiver); }
        catch (IllegalArgumentException ignored) {}
        receiverRegistered = false;
    }

    private SharedPreferences preferences() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * Login is blocked during any operation or active download, matching the disabled connect
     * button.
     */
    private void openYuanbaoLogin() {
        if (operationBusy || activeDownloadId > 0L || destroyed) return;
        statusText.setText("请在元宝页面完成登录");
        startActivityForResult(new Intent(this, YuanbaoLoginActivity.class),
                REQUEST_YUANBAO_LOGIN);
    }

    /**
     * Shows or hides the manual cookie field. On hide, the status line reverts to "not connected"
     * or to the real session state, depending on whether a process cookie exists.
     */
    private void toggleManualCookieInput() {
        boolean show = yuanbaoCookieInput.getVisibility() != View.VISIBLE;
        yuanbaoCookieInput.setVisibility(show ? View.VISIBLE : View.GONE);
        manualCookieToggleButton.setText(show ? "收起" : "高级");
        if (show) {
            yuanbaoCookieInput.requestFocus();
            yuanbaoSessionStatus.setText("高级连接：手动粘贴元宝 Cookie，仅在本次运行使用。");
        } else if (sessionStore.getTemporaryYuanbaoCookie() == null) {
            yuanbaoSessionStatus.setText("未连接");
        } else {
            renderYuanbaoSessionStatus();
        }
    }

    /**
     * The login activity stores the cookie in the session store. Here it is accepted only with
     * RESULT_OK plus the ready flag, and is validated again before the UI switches to connected; a
     * cookie that fails validation clears the session.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_YUANBAO_LOGIN) return;
        if (resultCode == RESULT_OK && data != null
                && data.getBooleanExtra(YuanbaoLoginActivity.EXTRA_SESSION_READY, false)) {
            String cookie = sessionStore.getTemporaryYuanbaoCookie();
            try {
                SphLinkResolver.validateTemporaryCookie(cookie);
                yuanbaoCookieInput.setText("");
                yuanbaoCookieInput.setVisibility(View.GONE);
                manualCookieToggleButton.setText("高级");
                connectYuanbaoButton.setText("重新连接");
                disconnectYuanbaoButton.setVisibility(View.VISIBLE);
                renderYuanbaoSessionStatus();
                statusText.setText("元宝已连接");
            } catch (IllegalArgumentException e) {
                clearTemporaryYuanbaoSession("未取得可用元宝会话，请重试");
            }
        }
    }

    /**
     * A null cookie means no earlier session in this process. An invalid one is cleared quietly,
     * with no status message.
     */
    private void restoreProcessYuanbaoSession() {
        String cookie = sessionStore.getTemporaryYuanbaoCookie();
        if (cookie == null) return;
        try {
            SphLinkResolver.validateTemporaryCookie(cookie);
            connectYuanbaoButton.setText("重新连接");
            disconnectYuanbaoButton.setVisibility(View.VISIBLE);
            renderYuanbaoSessionStatus();
        } catch (IllegalArgumentException e) {
            sessionStore.clearTemporaryYuanbaoSession();
        }
    }

    /**
     * Called only after a successful resolve, so "verified" means a cookie has actually worked
     * once.
     */
    private void markYuanbaoSessionVerified() {
        sessionStore.markYuanbaoSessionVerified();
        renderYuanbaoSessionStatus();
    }

    /**
     * Three labels: no process cookie, cookie not yet verified, and cookie verified by a
     * successful resolve.
     */
    private void renderYuanbaoSessionStatus() {
        String cookie = sessionStore.getTemporaryYuanbaoCookie();
        yuanbaoSessionStatus.setText(cookie == null
                ? "高级连接 · 仅本次运行"
                : (sessionStore.isYuanbaoSessionVerified()
                    ? "已连接 · 仅本次运行"
                    : "已连接 · 等待验证"));
    }

    /**
     * Clears both the process cookie and the manual field, so resolveAndConfirmDownload finds no
     * cookie and sends the user to login.
     */
    private void clearTemporaryYuanbaoSession(String status) {
        sessionStore.clearTemporaryYuanbaoSession();
        yuanbaoCookieInput.setText("");
        connectYuanbaoButton.setText("连接元宝");
        disconnectYuanbaoButton.setVisibility(View.GONE);
        yuanbaoSessionStatus.setText(status);
    }

    /**
     * Classification relies only on substrings of the exception message. Failures with other
     * messages leave the session in place.
     */
    private static boolean isSessionError(Exception e) {
        String message = e.getMessage();
        return message != null && (message.contains("Cookie")
                || message.contains("会话") || message.contains("访问校验"));
    }

    /**
     * Any change invalidates the resolved result, so a dialog or preview for an older link cannot
     * be acted on. The status line is rewritten only when idle.
     */
    private void onShareLinkChanged(String value) {
        resolvedSourceUrl = null;
        if (downloadConfirmationDialog != null && downloadConfirmationDialog.isShowing()) {
            downloadConfirmationDialog.dismiss();
        }
        linkPreviewText.setVisibility(View.GONE);
        copyDescriptionButton.setVisibility(View.GONE);
        if (!operationBusy && activeDownloadId <= 0L) {
            statusText.setText(value.trim().isEmpty()
                    ? "请粘贴视频号分享链接"
                    : "当前链接尚未解析；下方“上一次已保存”仅是历史记录");
        }
    }

    /**
     * Canonicalizes the current text the same way the resolve path does. Empty or invalid text
     * compares as false.
     */
    private boolean isResultForCurrentInput(SphLinkResolver.Result result) {
        if (result == null || result.sourceShareUrl == null) return false;
        String current = shareLinkInput.getText() == null
                ? "" : shareLinkInput.getText().toString();
        try {
            return result.sourceShareUrl.equals(
                    SphLinkResolver.canonicalizeShareUrl(current));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The field is used when non-empty. Otherwise the first clipboard item is coerced to text. An
     * empty clipboard yields "", which the caller reports as a missing link.
     */
    private String currentOrClipboardLink() {
        String current = shareLinkInput.getText() == null
                ? "" : shareLinkInput.getText().toString().trim();
        if (!current.isEmpty()) return current;
        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) return "";
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return "";
        CharSequence text = clip.getItemAt(0).coerceToText(this);
        return text == null ? "" : text.toString().trim();
    }

    /**
     * Accepts only ACTION_SEND with text/plain, and drops text longer than
     * SphLinkResolver.MAX_INPUT_CHARS. The setText call fires onShareLinkChanged, which resets the
     * preview.
     */
    private void fillIncomingShareLink(Intent intent) {
        if (intent == null || shareLinkInput == null
                || !Intent.ACTION_SEND.equals(intent.getAction())
                || !"text/plain".equals(intent.getType())) return;
        String value = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (value == null || value.length() > SphLinkResolver.MAX_INPUT_CHARS) return;
        if (operationBusy || activeDownloadId > 0L) {
            Toast.makeText(this, operationBusy ? "当前操作完成后再处理新的分享链接" :
                    "当前下载完成或取消后再处理下一条链接", Toast.LENGTH_LONG).show();
            return;
        }
        shareLinkInput.setText(value.trim());
    }

    /**
     * Posts to the UI thread and skips the action if the activity was destroyed in the meantime.
     */
    private void runUi(Runnable action) {
        runOnUiThread(() -> {
            if (!destroyed) action.run();
        });
    }

    /**
     * Skipped while stopped or finishing; the same summary stays in the status text and history
     * panel.
     */
    private void showCompletionDialog(String summary) {
        if (destroyed || !started || isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle("下载完成")
                .setMessage(summary
                        + "\n\n已保存到相册中的「" + OUTPUT_DIRECTORY + "」。")
                .setPositiveButton("知道了", null)
                .show();
        Toast.makeText(this, "原始视频已保存", Toast.LENGTH_LONG).show();
    }

    /**
     * A blank or null author becomes a generic word. The expected size shows a placeholder when
     * the resolver supplied none.
     */
    private static String buildCompletionSummary(
            String author, long expectedSize, long actualSize) {
        String safeAuthor = author == null || author.trim().isEmpty()
                ? "视频" : author;
        return "下载完成：" + safeAuthor
                + "\n远端预估 " + (expectedSize > 0L
                ? readableSize(expectedSize) : "未提供")
                + "，本地实际 " + readableSize(actualSize)
                + "\n" + sizeComparisonText(expectedSize, actualSize);
    }

    /**
     * For example, author "  my name " becomes "my_name" (see safeFilePart). An empty result, or
     * the literal unknown-author label, is replaced with a generic word before the timestamp and
     * .mp4 are added.
     */
    private static String buildDisplayName(String author) {
        String safeAuthor = safeFilePart(author, 24);
        if (safeAuthor.isEmpty() || "未知作者".equals(safeAuthor)) {
            safeAuthor = "原始视频";
        }
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS",
                Locale.CHINA).format(new Date());
        return "视频号_" + safeAuthor + "_" + time + ".mp4";
    }

    /**
     * Drops control characters and filesystem-reserved characters, maps whitespace to '_', and
     * keeps at most maxCodePoints kept code points. Trace for "  my name ": "__my_name_" →
     * collapse runs of '_' → "_my_name_" → trim leading and trailing '.' and '_' → "my_name".
     */
    private static String safeFilePart(String value, int maxCodePoints) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        int count = 0;
        for (int index = 0; index < value.length() && count < maxCodePoints;) {
            int codePoint = value.codePointAt(index);
            index += Character.charCount(codePoint);
            if (Character.isISOControl(codePoint)
                    || codePoint == '/' || codePoint == '\\' || codePoint == ':'
                    || codePoint == '*' || codePoint == '?' || codePoint == '"'
                    || codePoint == '<' || codePoint == '>' || codePoint == '|') {
                continue;
            }
            out.appendCodePoint(Character.isWhitespace(codePoint)
                    ? '_' : codePoint);
            count++;
        }
        String safe = out.toString().replaceAll("_+", "_");
        while (safe.startsWith(".") || safe.startsWith("_")) {
            safe = safe.substring(1);
        }
        while (safe.endsWith(".") || safe.endsWith("_")) {
            safe = safe.substring(0, safe.length() - 1);
        }
        return safe;
    }

    /**
     * Naive scan of the first length bytes. Each marker character is compared as a byte, which
     * matches the ASCII four-character codes used here.
     */
    private static boolean containsAscii(byte[] values, int length, String marker) {
        if (marker.isEmpty() || length < marker.length()) return false;
        for (int start = 0; start <= length - marker.length(); start++) {
            int matched = 0;
            while (matched < marker.length()
                    && values[start + matched] == (byte) marker.charAt(matched)) {
                matched++;
            }
            if (matched == marker.length()) return true;
        }
        return false;
    }

    /**
     * For example, expected 100,000,000 and actual 99,000,000 give a difference of 1,000,000
     * bytes, shown as "1.0 MB" and 1.00%. The percentage is relative to the expected size.
     */
    private static String sizeComparisonText(long expected, long actual) {
        if (expected <= 0L || actual <= 0L) {
            return "大小校验：无法比较";
        }
        if (expected == actual) {
            return "大小校验：与远端一致";
        }
        long difference = Math.abs(expected - actual);
        double percent = difference * 100d / expected;
        return "大小校验：相差 " + readableSize(difference)
                + String.format(Locale.CHINA, "（%.2f%%）", percent);
    }

    /**
     * DownloadManager pause reasons map to short labels; any other reason gets a generic suspended
     * label.
     */
    private static String pausedReasonText(int reason) {
        if (reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI) return "等待 Wi-Fi";
        if (reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK) return "等待网络";
        if (reason == DownloadManager.PAUSED_WAITING_TO_RETRY) return "等待自动重试";
        return "系统暂时挂起";
    }

    /**
     * Named DownloadManager error constants are checked first. A reason in the 400–599 range is
     * shown as the HTTP status itself, and anything else shows the raw code.
     */
    private static String downloadFailureText(int reason) {
        if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) return "手机存储空间不足";
        if (reason == DownloadManager.ERROR_FILE_ALREADY_EXISTS) return "目标文件已存在";
        if (reason == DownloadManager.ERROR_CANNOT_RESUME) return "下载地址已失效，无法续传";
        if (reason == DownloadManager.ERROR_DEVICE_NOT_FOUND) return "找不到存储设备";
        if (reason == DownloadManager.ERROR_FILE_ERROR) return "无法写入相册目录";
        if (reason == DownloadManager.ERROR_HTTP_DATA_ERROR) return "网络传输中断";
        if (reason == DownloadManager.ERROR_TOO_MANY_REDIRECTS) return "下载地址重定向过多";
        if (reason == DownloadManager.ERROR_UNHANDLED_HTTP_CODE) return "视频服务器拒绝下载";
        if (reason >= 400 && reason <= 599) return "视频服务器返回 HTTP " + reason;
        return "系统下载器返回错误 " + reason;
    }

    /**
     * Metadata values may be null or non-numeric; both become 0, which every caller treats as
     * unknown.
     */
    private static long parseLong(String value) {
        if (value == null) return 0L;
        try { return Long.parseLong(value); }
        catch (NumberFormatException ignored) { return 0L; }
    }

    private static float parseFloat(String value) {
        if (value == null) return 0f;
        try { return Float.parseFloat(value); }
        catch (NumberFormatException ignored) { return 0f; }
    }

    /**
     * Rounds to the nearest second. For example, 65,499 ms gives 65 s, shown as "01:05", and
     * 3,661,000 ms gives "1:01:01". Hours appear only when non-zero.
     */
    private static String readableDuration(long milliseconds) {
        long totalSeconds = Math.max(0L, (milliseconds + 500L) / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        return hours > 0L
                ? String.format(Locale.CHINA, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.CHINA, "%02d:%02d", minutes, seconds);
    }

    /**
     * Within 0.03 of a whole number prints as an integer. For example, 30.01 shows "30 fps", while
     * 29.97 is exactly 0.03 away and shows "29.97 fps".
     */
    private static String readableFrameRate(float frameRate) {
        if (Math.abs(frameRate - Math.round(frameRate)) < 0.03f) {
            return String.format(Locale.CHINA, "%.0f fps", frameRate);
        }
        return String.format(Locale.CHINA, "%.2f fps", frameRate);
    }

    /**
     * Decimal units. For example, 850,000 bps shows "850 kbps" and 20,000,000 bps shows "20.00
     * Mbps".
     */
    private static String readableBitrate(long bitsPerSecond) {
        if (bitsPerSecond >= 1_000_000L) {
            return String.format(Locale.CHINA, "%.2f Mbps", bitsPerSecond / 1_000_000.0);
        }
        return String.format(Locale.CHINA, "%.0f kbps", bitsPerSecond / 1_000.0);
    }

    /**
     * Decimal (1000-based) units. For example, 1,500,000 bytes shows "1.5 MB". Negative inputs
     * show "0 B", and the -1 that DownloadManager reports for an unknown size lands there.
     */
    private static String readableSize(long bytes) {
        if (bytes < 1000L) return Math.max(0L, bytes) + " B";
        if (bytes < 1_000_000L) {
            return String.format(Locale.CHINA, "%.1f KB", bytes / 1000.0);
        }
        if (bytes < 1_000_000_000L) {
            return String.format(Locale.CHINA, "%.1f MB", bytes / 1_000_000.0);
        }
        return String.format(Locale.CHINA, "%.2f GB", bytes / 1_000_000_000.0);
    }

    /**
     * Trims and collapses whitespace runs to one space. Longer text is cut to maximum − 1
     * characters plus an ellipsis, so the result is exactly maximum characters long; for a maximum
     * of 280 that is 279 plus "…".
     */
    private static String compact(String value, int maximum) {
        if (value == null) return "";
        String compact = value.trim().replaceAll("\\s+", " ");
        return compact.length() <= maximum
                ? compact : compact.substring(0, maximum - 1) + "…";
    }

    /**
     * Text after the last '/', compacted to 68 characters. A URL ending in '/' or without a slash
     * yields "", and the caller then omits the bracketed id.
     */
    private static String shareId(String shareUrl) {
        if (shareUrl == null) return "";
        int slash = shareUrl.lastIndexOf('/');
        return slash >= 0 && slash + 1 < shareUrl.length()
                ? compact(shareUrl.substring(slash + 1), 68) : "";
    }

    /**
     * Null or blank messages become a generic label, so status lines never end in "null".
     */
    private static String messageOf(Exception e) {
        String message = e.getMessage();
        return message == null || message.trim().isEmpty() ? "未知错误" : message;
    }

    /**
     * Immutable copy of one DownloadManager row, so the cursor can be closed before the values are
     * used across threads.
     */
    private static final class DownloadSnapshot {
        final long id;
        final int status;
        final int reason;
        final long downloadedBytes;
        final long totalBytes;
        final String mediaProviderUri;
        DownloadSnapshot(long id, int status, int reason,
                long downloadedBytes, long totalBytes, String mediaProviderUri) {
            this.id = id;
            this.status = status;
            this.reason = reason;
            this.downloadedBytes = downloadedBytes;
            this.totalBytes = totalBytes;
            this.mediaProviderUri = mediaProviderUri;
        }
    }

    /**
     * Zero or null in any field means the value could not be read; renderLastDownload shows a
     * placeholder for it.
     */
    private static final class VideoDetails {
        int width;
        int height;
        long durationMs;
        long averageBitrateBps;
        String codec;
        String profile;
        float frameRate;
    }

    /**
     * destroyed is set first, so callbacks already posted through runUi become no-ops. shutdownNow
     * interrupts running IO and poll tasks. The manual cookie text is cleared from the field
     * before teardown.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        if (downloadConfirmationDialog != null) {
            downloadConfirmationDialog.dismiss();
            downloadConfirmationDialog = null;
        }
        if (yuanbaoCookieInput != null) {
            yuanbaoCookieInput.setText("");
        }
        stopProgressPolling();
        unregisterDownloadReceiver();
        ioExecutor.shutdownNow();
        progressExecutor.shutdownNow();
        super.onDestroy();
    }
}
