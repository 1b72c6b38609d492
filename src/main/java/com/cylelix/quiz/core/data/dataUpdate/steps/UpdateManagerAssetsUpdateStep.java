package com.cylelix.quiz.core.data.dataUpdate.steps;

import android.content.Context;
import android.os.AsyncTask;

import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.data.model.TrainingUpdate;
import com.cylelix.quiz.core.data.model.TrainingUpdateStatus;
import com.cylelix.quiz.core.events.UpdateManagerEvent;
import com.cylelix.quiz.core.utils.CollectionUtils;
import com.cylelix.quiz.core.utils.FileUtils;
import com.cylelix.quiz.core.utils.JSONUtils;
import com.cylelix.quiz.core.utils.StringFileUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Builds the update's assets data file from the assets manifest. Local files that match the
 * manifest and were updated, plus their thumbnails, are copied into the download folder.
 */
public class UpdateManagerAssetsUpdateStep extends UpdateManagerStep {
    private List<Map<String, Object>> updateAssetsManifest;
    private File assetsFile;
    private String assetsDownloadPath;

    public UpdateManagerAssetsUpdateStep(TrainingUpdate trainingUpdate, Context context) {
        super(trainingUpdate, context);
        this.assetsFile = trainingUpdate.assetsUpdateFile();
        this.updateAssetsManifest = (List) trainingUpdate.getAssetsManifest();
        this.assetsDownloadPath = trainingUpdate.downloadFolderPath();
    }

    @Override
    public void startProcess() {
        // Runs off the main thread. Any exception posts stepFailure, and success posts the
        // completion event from this background thread.
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    startAssetsUpdateProcess();
                } catch (Exception e) {
                    e.printStackTrace();

                    EventBus.getDefault().post(UpdateManagerEvent.stepFailure(UpdateManagerAssetsUpdateStep.this));
                }
                return null;
            }
        }.execute();
    }

    private void startAssetsUpdateProcess() throws Exception {
        // Removes the output of an earlier run, so a run that fails before writing leaves no stale
        // data file.
        if (assetsFile.exists())
            assetsFile.delete();

        JSONObject configDic = new JSONObject(FileUtils.stringContent(AssetsManager.sharedInstance().assetsDataFile()));
        Map<String, Map<String, Object>> assets = JSONUtils.jsonObjectToMap(configDic);

        // 1) Browse each asset manifest
        Set<String> usedAssets = new HashSet<String>();
        Map<String, Map<String, Object>> dicUpdateAssets = CollectionUtils.listToMapUsingKey("file", updateAssetsManifest);
        Set<String> addedFiles = new HashSet<String>();
        for (String key : dicUpdateAssets.keySet()) {
            // Each default/@2x pair is handled once. The key set has no order, so whichever member
            // comes first marks its partner as done.
            if (addedFiles.contains(key))
                continue;

            Map<String, Object> assetDicToConsider = null;
            Map<String, Object> assetDicToUpdate = null;

            // 1.1) Get the current file and its @2x file (@2x is optional)
            // Make sure the @2x name matches the root file name
            if (key.contains("@2x.")) {
            	String defaultName = key.replace("@2x", "");
                assetDicToConsider = dicUpdateAssets.get(defaultName);
                assetDicToUpdate = dicUpdateAssets.get(key);
                addedFiles.add(defaultName);
            }
            else {
            	String retinaName = StringFileUtils.fileWithoutExtension(key) + "@2x." + StringFileUtils.fileExtension(key);
                assetDicToConsider = dicUpdateAssets.get(key);
                assetDicToUpdate = dicUpdateAssets.get(retinaName);
                addedFiles.add(retinaName);
            }

            // If the @2x file exists, use it under the default file name
            if (assetDicToUpdate != null) {
            	assetDicToConsider = assetDicToUpdate;
            	assetDicToUpdate = null;
            	key = key.replace("@2x", "");
            	assetDicToConsider.put("file", key);
            }

            String fileName = (String) assetDicToConsider.get("file");
            String md5 = (String) assetDicToConsider.get("md5");
            // The size must be an Integer. A missing or differently typed value throws and fails
            // the whole step.
            int fileSize = (Integer) assetDicToConsider.get("size");
            String fileType = (String) assetDicToConsider.get("type");

            // Check file size and md5 in order to determine if we have to update the file if it already apparently exists
            if (AssetsManager.sharedInstance().sizeForFile(fileName) == fileSize && AssetsManager.sharedInstance().md5ForFile(fileName).equals(md5)) {
                // 1.4) If current file exists and has been updated, copy it to the downloadFolder
                if (AssetsManager.sharedInstance().fileWasUpdated(fileName)) {
                    InputStream assetInputStream = AssetsManager.sharedInstance().inputStreamForFile(fileName);
                    FileUtils.copyFile(assetInputStream, assetsDownloadPath + File.separator + AssetsManager.sharedInstance().assetsFileNameFromFile(fileName));
                }
                // 1.5) Do the same for its possible associated thumbnails
                List<File> thumbList = AssetsManager.sharedInstance().thumbnailsForFile(fileName);
                for (File thumb : thumbList) {
                    FileUtils.copyFile(thumb, new File(assetsDownloadPath + File.separator + StringFileUtils.fileBasename(thumb)));
                }
            }

            // 1.7) Add the file to the final list of used paths, in order to keep it when copying the new list back to the assets folder
            Map<String, Object> assetUpdatedInformation = new HashMap<String, Object>();
            assetUpdatedInformation.put("size", fileSize);
            assetUpdatedInformation.put("file", AssetsManager.sharedInstance().assetsFileNameFromFile(fileName));
            assetUpdatedInformation.put("md5", md5);

            if (fileType != null && fileType.length() > 0)
                assetUpdatedInformation.put("type", fileType);

            // Keyed by the default name, while "file" holds the mapped assets file name.
            assets.put(fileName, assetUpdatedInformation);
            usedAssets.add(fileName);
        }

        // Use this last asset list to remove unused files in the old dictionary
        Set<String> unusedAssets = new HashSet<String>(assets.keySet());
        unusedAssets.removeAll(usedAssets);
        for (String unusedAssetFileName : unusedAssets)
            assets.remove(unusedAssetFileName);

        // Finally, copy prepared assets data dictionary back to the asset data file located in the downloads folder
        JSONObject contentDic = JSONUtils.javaMapToJSONObject(assets);
        // Written to the update's assets file, not to the live assets data file.
        FileUtils.writeString(contentDic.toString(), assetsFile);

        EventBus.getDefault().post(UpdateManagerEvent.stepCompletedEvent(this));
    }

    @Override
    public void cancelProcess() {

    }

    @Override
    public void executeCompletion(TrainingUpdate trainingUpdate) {
        // The next step is the database update, and the status is saved with it.
        trainingUpdate.setUpdateStatus(TrainingUpdateStatus.UpdatingDatabase);

        trainingUpdate.save();
    }
}
