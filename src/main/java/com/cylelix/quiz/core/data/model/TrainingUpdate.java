/*
 * Training update record that adds conversion between the status enum and its stored integer, plus
 * the temporary folder used while an update downloads. assetsUpdateFile and cancelUpdate both
 * derive their paths from downloadFolderPath, which is unique per training uid hash and version.
 */
package com.cylelix.quiz.core.data.model;

import android.database.Cursor;

import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.utils.FileUtils;
import com.cylelix.quiz.core.utils.Utils;

import java.io.File;
import java.util.Map;

public class TrainingUpdate extends AbstractTrainingUpdate
{
    public static final String DATABASE_UPDATE_SQL_FILENAME = "databaseUpdate.sql";

    // DB Access

    public TrainingUpdate(Cursor cursor)
    {
        super(cursor);
    }

    public TrainingUpdate()
    {
        super();
    }

    public TrainingUpdate( Map<String, Object> attributes )
    {
        super(attributes);
    }

    public static String trainingUpdateToCompleteCondition()
    {
        // Matches rows whose stored status is the Completion value, 3.
        return "status == " + TrainingUpdateStatus.Completion.getValue();
    }

    // Methods

    public TrainingUpdateStatus getUpdateStatus()
    {
        // A null or unknown stored status reads as Downloading.
        return TrainingUpdateStatus.trainingUpdateStatusFromInteger(getStatus());
    }

    public void setUpdateStatus(TrainingUpdateStatus aStatus)
    {
        setStatus(aStatus.getValue());
    }

    public String downloadFolderPath()
    {
        // For version 4, the result is the assets root path followed by
        // "assets-tmp-update-folder-", the md5 of the training uid, and "-4".
        return AssetsManager.sharedInstance().assetsRootPath() + File.separator + "assets-tmp-update-folder-" + Utils.md5(getTraining().getUid()) + "-" + getVersion();
    }

    public File assetsUpdateFile()
    {
        return new File(downloadFolderPath() + File.separator + "assets_data.json");
    }

    public long requiredAvailableSpace()
    {
        // Requires half again the update size to be free: an update size of 200 gives 300, and any
        // fraction is truncated by the cast.
        return (long) (getUpdateSize() * 1.5);
    }

    public void cancelUpdate()
    {
        File assetsFolder = new File(downloadFolderPath());
        if (assetsFolder.exists())
        {
            FileUtils.deleteFile(assetsFolder);
        }
    }
}
