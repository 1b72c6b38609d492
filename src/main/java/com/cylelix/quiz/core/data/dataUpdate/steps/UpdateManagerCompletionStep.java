/*
 * Swaps the downloaded assets folder in as the live assets folder, then posts a completed or
 * failed event on the EventBus. The step runs on the calling thread. Its completion callback
 * reloads asset data and the training's localizations from the newly placed folder.
 */
package com.cylelix.quiz.core.data.dataUpdate.steps;

import android.content.Context;

import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.data.model.TrainingUpdate;
import com.cylelix.quiz.core.events.UpdateManagerEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.FileUtils;

import de.greenrobot.event.EventBus;

import java.io.File;

public class UpdateManagerCompletionStep extends UpdateManagerStep {
    private File assetsDownloadFolderPath;

    public UpdateManagerCompletionStep(TrainingUpdate update, Context context) {
        super(update, context);

        this.assetsDownloadFolderPath = new File(update.downloadFolderPath());
    }

    @Override
    public void startProcess() {
        try {
            File assetsFolder = new File(AssetsManager.sharedInstance().assetsFolderPath());

            // When no download folder exists, the current assets folder is left untouched and the
            // step still reports completion.
            if (assetsDownloadFolderPath.exists()) {
                // The old folder is deleted before the move so that the downloaded folder takes
                // its place rather than being merged into it.
                FileUtils.deleteFile(assetsFolder);
                FileUtils.moveFile(assetsDownloadFolderPath, assetsFolder);
            }

            EventBus.getDefault().post(UpdateManagerEvent.stepCompletedEvent(this));

        } catch (Exception e) {
            EventBus.getDefault().post(UpdateManagerEvent.stepFailure(this));
            e.printStackTrace();
        }
    }

    @Override
    public void cancelProcess() {

    }

    @Override
    public void executeCompletion(TrainingUpdate trainingUpdate) {
        // Both reloads read from the folder that startProcess moved into place, so they only see
        // new content after that step has succeeded.
        AssetsManager.sharedInstance().reloadAssetsData();
        LocalizationManager.sharedInstance().reloadLocalizablesForTraining(trainingUpdate.getTraining());
    }
}
