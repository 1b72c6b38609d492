package com.cylelix.quiz.core.data.dataUpdate.steps;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.data.dataUpdate.UpdateManagerFailureReason;
import com.cylelix.quiz.core.data.model.TrainingUpdate;
import com.cylelix.quiz.core.data.model.TrainingUpdateStatus;
import com.cylelix.quiz.core.events.DownloadEvent;
import com.cylelix.quiz.core.events.UpdateEvent;
import com.cylelix.quiz.core.events.UpdateManagerEvent;
import com.cylelix.quiz.core.utils.FileUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Downloads the files of the update that differ from the current assets, through the system
 * DownloadManager. Each file is fetched from the update's root URL followed by its manifest path,
 * and lands in the update's download folder under its assets file name, where the next steps read
 * it. DownloadManager cannot write into the application's private files, so it downloads into an
 * application folder of the external storage and each finished file is copied from there.
 *
 * DownloadBroadcastReceiver reports finished downloads as DownloadEvents. A failed file is tried
 * again up to MAX_ATTEMPTS times. Missing space and a disabled download manager are reported as
 * update failures; the step then waits for restartProcess, which UpdateManager calls each time the
 * update is started again, and which downloads the missing files only.
 */
public class UpdateManagerDownloadStep extends UpdateManagerStep {
    private static final int MAX_ATTEMPTS = 3;

    private TrainingUpdate trainingUpdate;
    private DownloadManager downloadManager;
    private File downloadFolder;
    /**
     * Where DownloadManager writes the files, or null without external storage (the files are then
     * read back through DownloadManager).
     */
    private File temporaryFolder;

    /**
     * Files not yet in the download folder, by URL.
     */
    private Map<String, FileDownload> pendingDownloads = new HashMap<>();
    /**
     * Files being downloaded, by DownloadManager id.
     */
    private Map<Long, FileDownload> runningDownloads = new HashMap<>();

    private boolean running;
    private boolean finished;
    /**
     * Each failure is reported once per run, not once per file.
     */
    private boolean failureNotified;

    private static class FileDownload {
        String url;
        File destinationFile;
        File temporaryFile;
        long size = -1;
        long downloadId = -1;
        int attempts;
    }

    public UpdateManagerDownloadStep(TrainingUpdate update, Context context) {
        super(update, context);

        this.trainingUpdate = update;
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.downloadFolder = new File(update.downloadFolderPath());
        File externalFolder = context.getExternalFilesDir(null);
        if (externalFolder != null)
            this.temporaryFolder = new File(externalFolder, downloadFolder.getName());
    }

    @Override
    public synchronized void startProcess() {
        if (running || finished)
            return;

        running = true;
        failureNotified = false;
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        if (!downloadFolder.exists())
            downloadFolder.mkdirs();

        pendingDownloads = filesToDownload();
        runningDownloads.clear();
        Log.d(getClass().getSimpleName(), pendingDownloads.size() + " file(s) to download");

        // Downloads started before the application was stopped are taken over, not started again.
        synchronizeWithDownloadManager();
        enqueuePendingDownloads();
        checkCompletion();
    }

    /**
     * Downloads what is missing: files that failed or were lost by DownloadManager. Files being
     * downloaded are left alone, so calling it again does not duplicate anything.
     */
    @Override
    public synchronized void restartProcess() {
        if (finished)
            return;

        if (!running) {
            startProcess();
            return;
        }

        failureNotified = false;
        for (FileDownload download : pendingDownloads.values()) {
            if (download.downloadId == -1)
                download.attempts = 0;
        }

        synchronizeWithDownloadManager();
        enqueuePendingDownloads();
        checkCompletion();
    }

    @Override
    public synchronized void cancelProcess() {
        running = false;
        finished = true;
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        removeDownloads(runningDownloads.keySet());
        runningDownloads.clear();
        pendingDownloads.clear();

        deleteTemporaryFolder();
    }

    @Override
    public void executeCompletion(TrainingUpdate trainingUpdate) {
        // The next step is the assets update, and the status is saved with it.
        trainingUpdate.setUpdateStatus(TrainingUpdateStatus.UpdatingAssets);

        trainingUpdate.save();
    }

    /**
     * Posted by DownloadBroadcastReceiver from a background thread; the file is copied on that
     * thread. Downloads of other steps or of other parts of the application are ignored.
     */
    public synchronized void onEventBackgroundThread(DownloadEvent event) {
        if (!running)
            return;

        FileDownload download = runningDownloads.get(event.getDownloadID());
        if (download == null)
            return;

        switch (event.getEventType()) {
            case FileDownloaded:
                fileDownloaded(download, event.getLocalFileURI());
                break;
            case FileDownloadDidFail:
                fileDownloadFailed(download, downloadReason(download.downloadId));
                break;
            default:
                break;
        }

        checkCompletion();
    }

    /**
     * The files of the manifest that differ from the current assets, paired as the assets step
     * pairs them: a @2x file stands for its default name. Files already in the download folder
     * with the expected size are not downloaded again.
     */
    private Map<String, FileDownload> filesToDownload() {
        Map<String, FileDownload> files = new HashMap<>();
        List<Map<String, Object>> manifest = (List) trainingUpdate.getAssetsManifest();
        if (manifest == null)
            return files;

        Map<String, Map<String, Object>> entries = new HashMap<>();
        for (Map<String, Object> entry : manifest) {
            String file = (String) entry.get(AssetsManager.FILE_NAME_KEY);
            if (file == null)
                continue;

            boolean retina = file.contains("@2x.");
            String defaultName = retina ? file.replace("@2x", "") : file;
            if (retina || !entries.containsKey(defaultName))
                entries.put(defaultName, entry);
        }

        AssetsManager assetsManager = AssetsManager.sharedInstance();
        for (Map.Entry<String, Map<String, Object>> item : entries.entrySet()) {
            String defaultName = item.getKey();
            Map<String, Object> entry = item.getValue();

            Object sizeValue = entry.get(AssetsManager.SIZE_KEY);
            long size = (sizeValue instanceof Number) ? ((Number) sizeValue).longValue() : -1;
            String md5 = (String) entry.get(AssetsManager.MD5_KEY);

            // Unchanged files are taken from the current assets by the assets step.
            if (assetsManager.sizeForFile(defaultName) == size && assetsManager.md5ForFile(defaultName).equals(md5))
                continue;

            String storedName = assetsManager.assetsFileNameFromFile(defaultName);
            FileDownload download = new FileDownload();
            download.url = fileURL((String) entry.get(AssetsManager.FILE_NAME_KEY));
            download.destinationFile = new File(downloadFolder, storedName);
            if (temporaryFolder != null)
                download.temporaryFile = new File(temporaryFolder, storedName);
            download.size = size;

            if (download.destinationFile.exists() && (size < 0 || download.destinationFile.length() == size))
                continue;

            files.put(download.url, download);
        }

        return files;
    }

    /**
     * The root URL followed by the file's path, each part of it URL-encoded.
     */
    private String fileURL(String file) {
        String rootURL = trainingUpdate.getRootURL();
        StringBuilder url = new StringBuilder(rootURL == null ? "" : rootURL);
        if (url.length() > 0 && url.charAt(url.length() - 1) != '/')
            url.append('/');

        String[] segments = file.split("/");
        for (int i = 0; i < segments.length; i++) {
            if (i > 0)
                url.append('/');
            url.append(Uri.encode(segments[i], "@"));
        }

        return url.toString();
    }

    /**
     * Matches DownloadManager's rows with the files of this update by URL: finished downloads are
     * copied (their broadcast may have been missed), running ones are followed, failed ones are
     * handled as failures, and tracked downloads DownloadManager no longer knows are started again.
     */
    private void synchronizeWithDownloadManager() {
        Set<Long> knownIds = new HashSet<>();
        Map<FileDownload, Integer> finishedDownloads = new HashMap<>();

        Cursor cursor = null;
        try {
            cursor = downloadManager.query(new DownloadManager.Query());
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                FileDownload download = runningDownloads.get(id);
                if (download == null) {
                    download = pendingDownloads.get(url);
                    if (download == null || download.downloadId != -1)
                        continue;
                    download.downloadId = id;
                    runningDownloads.put(id, download);
                }
                knownIds.add(id);

                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED)
                    finishedDownloads.put(download, status);
            }
        } catch (Exception e) {
            // Without DownloadManager's rows, the downloads are followed through the broadcasts
            // only.
            e.printStackTrace();
            return;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Lost downloads are dropped first, so the files enqueued again below are not dropped too.
        for (Long id : new ArrayList<>(runningDownloads.keySet())) {
            if (!knownIds.contains(id)) {
                runningDownloads.get(id).downloadId = -1;
                runningDownloads.remove(id);
            }
        }

        for (Map.Entry<FileDownload, Integer> item : finishedDownloads.entrySet()) {
            if (item.getValue() == DownloadManager.STATUS_SUCCESSFUL)
                fileDownloaded(item.getKey(), null);
            else
                fileDownloadFailed(item.getKey(), downloadReason(item.getKey().downloadId));
        }
    }

    private void enqueuePendingDownloads() {
        List<FileDownload> downloads = new ArrayList<>();
        long requiredSpace = 0;
        for (FileDownload download : pendingDownloads.values()) {
            if (download.downloadId == -1 && download.attempts < MAX_ATTEMPTS) {
                downloads.add(download);
                requiredSpace += Math.max(download.size, 0);
            }
        }
        if (downloads.isEmpty())
            return;

        if (temporaryFolder != null) {
            if (!temporaryFolder.exists())
                temporaryFolder.mkdirs();

            if (temporaryFolder.getUsableSpace() <= requiredSpace) {
                notifyMissingSpace(requiredSpace - temporaryFolder.getUsableSpace());
                return;
            }
        }

        for (FileDownload download : downloads) {
            if (!enqueue(download))
                break;
        }
    }

    /**
     * Returns false when DownloadManager refuses requests, which happens when it is disabled.
     */
    private boolean enqueue(FileDownload download) {
        download.attempts++;

        DownloadManager.Request request;
        try {
            request = new DownloadManager.Request(Uri.parse(download.url));
            if (download.temporaryFile != null) {
                if (download.temporaryFile.exists())
                    download.temporaryFile.delete();
                request.setDestinationUri(Uri.fromFile(download.temporaryFile));
            }
        } catch (Exception e) {
            // Not a URL DownloadManager can fetch: this file cannot be downloaded.
            e.printStackTrace();
            download.attempts = MAX_ATTEMPTS;
            notifyFailure(UpdateManagerFailureReason.FileDownload);
            return true;
        }

        try {
            download.downloadId = downloadManager.enqueue(request);
            runningDownloads.put(download.downloadId, download);
            Log.d(getClass().getSimpleName(), "Downloading <" + download.url + "> [" + download.downloadId + "]");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            download.attempts--;
            notifyFailure(UpdateManagerFailureReason.UpdateManagerDisabled);
            return false;
        }
    }

    /**
     * Copies the downloaded file into the download folder, then removes it from DownloadManager.
     * A file whose size differs from the manifest's counts as a failed download.
     */
    private void fileDownloaded(FileDownload download, String localFilePath) {
        long downloadId = download.downloadId;
        runningDownloads.remove(downloadId);

        boolean copied = false;
        try {
            InputStream inputStream;
            if (download.temporaryFile != null && download.temporaryFile.exists())
                inputStream = new FileInputStream(download.temporaryFile);
            else if (localFilePath != null && new File(localFilePath).exists())
                inputStream = new FileInputStream(localFilePath);
            else
                inputStream = new ParcelFileDescriptor.AutoCloseInputStream(downloadManager.openDownloadedFile(downloadId));

            copied = FileUtils.copyFile(inputStream, download.destinationFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (copied && download.size >= 0 && download.destinationFile.length() != download.size) {
            Log.d(getClass().getSimpleName(), "Wrong size for <" + download.url + ">: " + download.destinationFile.length() + " instead of " + download.size);
            download.destinationFile.delete();
            copied = false;
        }

        if (!copied) {
            fileDownloadFailed(download, 0);
            return;
        }

        downloadManager.remove(downloadId);
        download.downloadId = -1;
        pendingDownloads.remove(download.url);

        EventBus.getDefault().post(UpdateManagerEvent.fileDownloadedEvent(this, download.destinationFile));
    }

    /**
     * Tries the file again unless it failed for lack of space or too many times; it is then left
     * for restartProcess.
     */
    private void fileDownloadFailed(FileDownload download, int reason) {
        Log.d(getClass().getSimpleName(), "Download failed <" + download.url + ">, reason " + reason);

        runningDownloads.remove(download.downloadId);
        downloadManager.remove(download.downloadId);
        download.downloadId = -1;

        if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
            download.attempts = MAX_ATTEMPTS;
            long remainingSize = 0;
            for (FileDownload pendingDownload : pendingDownloads.values())
                remainingSize += Math.max(pendingDownload.size, 0);
            long usableSpace = (temporaryFolder != null) ? temporaryFolder.getUsableSpace() : 0;
            notifyMissingSpace(remainingSize - usableSpace);
        } else if (download.attempts < MAX_ATTEMPTS) {
            enqueue(download);
        } else {
            notifyFailure(UpdateManagerFailureReason.FileDownload);
        }
    }

    private int downloadReason(long downloadId) {
        int reason = 0;
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            if (cursor != null && cursor.moveToFirst())
                reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return reason;
    }

    /**
     * The missing space is sent in megabytes of 1,000,000 bytes, rounded up, and at least 1.
     */
    private void notifyMissingSpace(long missingBytes) {
        if (failureNotified)
            return;
        failureNotified = true;

        long missingSpace = Math.max(1, (long) Math.ceil(missingBytes / 1000000f));
        EventBus.getDefault().post(UpdateEvent.updateDidFailBecauseMissingSpaceEvent(trainingUpdate.getTraining(), missingSpace));
    }

    private void notifyFailure(UpdateManagerFailureReason reason) {
        if (failureNotified)
            return;
        failureNotified = true;

        EventBus.getDefault().post(UpdateEvent.updateDidFailEvent(trainingUpdate.getTraining(), reason));
    }

    /**
     * Once every file is in the download folder, the step ends and the next one can start.
     */
    private void checkCompletion() {
        if (!running || !pendingDownloads.isEmpty())
            return;

        running = false;
        finished = true;
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        deleteTemporaryFolder();

        Log.d(getClass().getSimpleName(), "All files downloaded");
        EventBus.getDefault().post(UpdateManagerEvent.stepCompletedEvent(this));
    }

    private void removeDownloads(Set<Long> downloadIds) {
        if (downloadIds.isEmpty())
            return;

        long[] ids = new long[downloadIds.size()];
        int i = 0;
        for (Long id : downloadIds)
            ids[i++] = id;
        try {
            downloadManager.remove(ids);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteTemporaryFolder() {
        if (temporaryFolder != null && temporaryFolder.exists())
            FileUtils.deleteFile(temporaryFolder);
    }
}
