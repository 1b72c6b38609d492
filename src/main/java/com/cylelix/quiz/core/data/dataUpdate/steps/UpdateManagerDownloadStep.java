package com.cylelix.quiz.core.data.dataUpdate.steps;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.data.model.TrainingUpdate;
import com.cylelix.quiz.core.data.model.TrainingUpdateStatus;
import com.cylelix.quiz.core.events.DownloadEvent;
import com.cylelix.quiz.core.events.UpdateManagerEvent;
import com.cylelix.quiz.core.utils.FileUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads the files of the update that differ from the current assets, through the system
 * DownloadManager. Each file is fetched from the update's root URL followed by its manifest path,
 * and lands in the update's download folder under its assets file name, where the next steps read
 * it. DownloadManager cannot write into the application's private files, so it downloads into an
 * application folder of the external storage and each finished file is moved from there.
 *
 * DownloadBroadcastReceiver reports finished downloads as DownloadEvents. A failed file waits for
 * restartProcess, which UpdateManager calls each time the update is started again.
 */
public class UpdateManagerDownloadStep extends UpdateManagerStep {
    private TrainingUpdate trainingUpdate;
    private DownloadManager downloadManager;
    private File downloadFolder;
    private File temporaryFolder;

    /**
     * Files not yet in the download folder.
     */
    private List<FileDownload> pendingDownloads;
    /**
     * Files being downloaded, by DownloadManager id.
     */
    private Map<Long, FileDownload> runningDownloads = new HashMap<>();

    private boolean running;

    private static class FileDownload {
        String url;
        File destinationFile;
        File temporaryFile;
    }

    public UpdateManagerDownloadStep(TrainingUpdate update, Context context) {
        super(update, context);

        this.trainingUpdate = update;
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.downloadFolder = new File(update.downloadFolderPath());
        this.temporaryFolder = new File(context.getExternalFilesDir(null), downloadFolder.getName());
    }

    @Override
    public synchronized void startProcess() {
        running = true;
        EventBus.getDefault().register(this);

        downloadFolder.mkdirs();
        temporaryFolder.mkdirs();
        pendingDownloads = filesToDownload();
        enqueuePendingDownloads();
        checkCompletion();
    }

    /**
     * Downloads again the files whose download failed. Files being downloaded are left alone, so
     * calling it again does not duplicate anything.
     */
    @Override
    public synchronized void restartProcess() {
        if (running)
            enqueuePendingDownloads();
    }

    @Override
    public synchronized void cancelProcess() {
        running = false;
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        for (Long downloadId : runningDownloads.keySet())
            downloadManager.remove(downloadId);
        runningDownloads.clear();

        deleteTemporaryFolder();
    }

    @Override
    public void executeCompletion(TrainingUpdate trainingUpdate) {
        // The next step is the assets update, and the status is saved with it.
        trainingUpdate.setUpdateStatus(TrainingUpdateStatus.UpdatingAssets);

        trainingUpdate.save();
    }

    /**
     * Posted by DownloadBroadcastReceiver from a background thread; the file is moved on that
     * thread. Downloads of other steps or of other parts of the application are ignored.
     */
    public synchronized void onEventBackgroundThread(DownloadEvent event) {
        FileDownload download = runningDownloads.remove(event.getDownloadID());
        if (download == null)
            return;

        if (event.getEventType() == DownloadEvent.DownloadEventType.FileDownloaded && moveToDownloadFolder(download)) {
            pendingDownloads.remove(download);
            EventBus.getDefault().post(UpdateManagerEvent.fileDownloadedEvent(this, download.destinationFile));
        }
        downloadManager.remove(event.getDownloadID());

        checkCompletion();
    }

    /**
     * The files of the manifest that differ from the current assets, paired as the assets step
     * pairs them: a @2x file stands for its default name. Files already in the download folder,
     * from a run before the application was stopped, are not downloaded again.
     */
    private List<FileDownload> filesToDownload() {
        List<Map<String, Object>> manifest = (List) trainingUpdate.getAssetsManifest();
        Map<String, Map<String, Object>> entries = new HashMap<>();
        for (Map<String, Object> entry : manifest) {
            String file = (String) entry.get(AssetsManager.FILE_NAME_KEY);
            boolean retina = file.contains("@2x.");
            String defaultName = retina ? file.replace("@2x", "") : file;
            if (retina || !entries.containsKey(defaultName))
                entries.put(defaultName, entry);
        }

        List<FileDownload> files = new ArrayList<>();
        AssetsManager assetsManager = AssetsManager.sharedInstance();
        for (Map.Entry<String, Map<String, Object>> item : entries.entrySet()) {
            String defaultName = item.getKey();
            Map<String, Object> entry = item.getValue();
            int size = (Integer) entry.get(AssetsManager.SIZE_KEY);

            // Unchanged files are taken from the current assets by the assets step.
            if (assetsManager.sizeForFile(defaultName) == size && assetsManager.md5ForFile(defaultName).equals(entry.get(AssetsManager.MD5_KEY)))
                continue;

            String storedName = assetsManager.assetsFileNameFromFile(defaultName);
            FileDownload download = new FileDownload();
            download.url = fileURL((String) entry.get(AssetsManager.FILE_NAME_KEY));
            download.destinationFile = new File(downloadFolder, storedName);
            download.temporaryFile = new File(temporaryFolder, storedName);

            if (!download.destinationFile.exists() || download.destinationFile.length() != size)
                files.add(download);
        }

        return files;
    }

    /**
     * The root URL followed by the file's path, each part of it URL-encoded.
     */
    private String fileURL(String file) {
        Uri.Builder url = Uri.parse(trainingUpdate.getRootURL()).buildUpon();
        for (String segment : file.split("/"))
            url.appendPath(segment);

        return url.build().toString();
    }

    private void enqueuePendingDownloads() {
        for (FileDownload download : pendingDownloads) {
            if (runningDownloads.containsValue(download))
                continue;

            // DownloadManager does not write over the file of an earlier, failed attempt.
            download.temporaryFile.delete();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(download.url));
            request.setDestinationUri(Uri.fromFile(download.temporaryFile));
            runningDownloads.put(downloadManager.enqueue(request), download);
        }
    }

    private boolean moveToDownloadFolder(FileDownload download) {
        try {
            return FileUtils.moveFile(download.temporaryFile, download.destinationFile);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Once every file is in the download folder, the step ends and the next one can start.
     */
    private void checkCompletion() {
        if (!running || !pendingDownloads.isEmpty())
            return;

        running = false;
        EventBus.getDefault().unregister(this);
        deleteTemporaryFolder();

        EventBus.getDefault().post(UpdateManagerEvent.stepCompletedEvent(this));
    }

    private void deleteTemporaryFolder() {
        if (temporaryFolder.exists())
            FileUtils.deleteFile(temporaryFolder);
    }
}
