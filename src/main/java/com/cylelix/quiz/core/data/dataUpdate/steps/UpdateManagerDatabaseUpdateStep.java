/*
 * Brings the training's question categories in the database in line with the quiz configuration,
 * all inside one database transaction run on the calling thread. It reads the configuration file,
 * preferring the downloaded copy and falling back to the bundled asset. It then refreshes the
 * training's language settings from the update manifest. Next it walks the configuration's
 * category files, creating new categories and updating those with a newer timestamp. Categories no
 * longer referenced are deleted, and aggregate badges are refreshed. The completion callback moves
 * the update to the Completion status.
 */
package com.cylelix.quiz.core.data.dataUpdate.steps;

import android.content.Context;

import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.data.database.QuizDatabaseManager;
import com.cylelix.quiz.core.data.model.Badge;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.model.TrainingUpdate;
import com.cylelix.quiz.core.data.model.TrainingUpdateStatus;
import com.cylelix.quiz.core.events.UpdateManagerEvent;
import com.cylelix.quiz.core.utils.ArchivableList;
import com.cylelix.quiz.core.utils.FileUtils;
import com.cylelix.quiz.core.utils.JSONUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateManagerDatabaseUpdateStep extends UpdateManagerStep {
    private Training training;
    private TrainingUpdate trainingUpdate;

    public UpdateManagerDatabaseUpdateStep(TrainingUpdate update, Context context) {
        super(update, context);

        this.training = update.getTraining();
        this.trainingUpdate = update;
    }

    @Override
    public void startProcess() {
        try {
            // Starting the transaction before any work groups every category creation, update and
            // deletion below under a single transaction.
            QuizDatabaseManager.sharedInstance().getDataBase().beginTransaction();

            startDatabaseUpdateProcess();

            // This line is reached only if startDatabaseUpdateProcess returned without throwing.
            // The completed event is posted before the finally block ends the transaction.
            QuizDatabaseManager.sharedInstance().getDataBase().setTransactionSuccessful();

            EventBus.getDefault().post(UpdateManagerEvent.stepCompletedEvent(this));
        } catch (Exception e) {
            EventBus.getDefault().post(UpdateManagerEvent.stepFailure(this));
            e.printStackTrace();
        } finally {
            // Placed in finally so the transaction is closed on both the success path and the
            // failure path.
            QuizDatabaseManager.sharedInstance().getDataBase().endTransaction();
        }
    }

    @Override
    public void cancelProcess() {

    }

    public void startDatabaseUpdateProcess() throws Exception {
        JSONObject configDic;

        // The downloaded copy is looked up under the name produced by assetsFileNameFromFile. Only
        // if no such file was downloaded is the bundled configuration read instead.
        String configFilePath = trainingUpdate.downloadFolderPath() + File.separator + AssetsManager.sharedInstance().assetsFileNameFromFile("database/quiz_configuration.json");
        File configurationDataFile = new File(configFilePath);
        if(configurationDataFile.exists()) {
            String configDicContent = FileUtils.stringContent(configurationDataFile);
            configDic = new JSONObject(configDicContent);
        }
        else {
            InputStream configurationFileStream = AssetsManager.sharedInstance().inputStreamForFile("database/quiz_configuration.json");
            String configDicContent = FileUtils.stringContent(configurationFileStream);
            configDic = new JSONObject(configDicContent);
        }

        processConfiguration(configDic);
    }

    private void processConfiguration(JSONObject configurationDic) throws Exception {
        Map<String, Object> trainingManifest = (Map) trainingUpdate.getTrainingManifest();
        String defaultLanguageCode = (String) trainingManifest.get("defaultLanguageCode");
        List<String> availableLanguagesCode = (List) trainingManifest.get("availableLanguagesCodes");
        // The stored list of available languages is replaced outright by the manifest's list, and
        // the default language is updated alongside it.
        training.setAvailableLanguagesCodes(new ArchivableList<>(availableLanguagesCode));
        training.setDefaultLanguageCode(defaultLanguageCode);

        // A null or empty current language is left as is, and the default is used for the file
        // paths below. A non-empty one that is missing from the new list is reset. For example,
        // current "fr" with available ["en","de"] and default "en" becomes "en".
        if (training.getCurrentLanguageCode() != null && training.getCurrentLanguageCode().length() > 0) {
            // Make sure that selected language is still available
            if (!availableLanguagesCode.contains(training.getCurrentLanguageCode()))
                training.setCurrentLanguageCode(defaultLanguageCode);
        }

        JSONArray configurationData = configurationDic.getJSONArray("data");

        // Every existing category starts as a deletion candidate, keyed by uid. Each uid found
        // while reading the configuration's files is removed from this map.
        List<QuestionCategory> questionCategories = QuestionCategory.helper().buildObjects();
        Map<String, QuestionCategory> categoriesToBeDeleted = new HashMap<>();
        for(QuestionCategory questionCategory : questionCategories) {
            categoriesToBeDeleted.put(questionCategory.getUid(), questionCategory);
        }

        // A training with no language stored still holds the default language's content.
        String databaseFilesRootPath = "database" + File.separator + (training.getCurrentLanguageCode() != null && training.getCurrentLanguageCode().length() > 0 ? training.getCurrentLanguageCode() : defaultLanguageCode);
        String assetsDownloadFolder = trainingUpdate.downloadFolderPath();
        for (int i = 0; i < configurationData.length(); i++) {
            JSONObject configurationItem = configurationData.getJSONObject(i);
            // For example, file "geography" with current language "en" resolves to
            // database/en/geography.json.
            String fileName = databaseFilesRootPath + File.separator + configurationItem.getString("file") + ".json";

            boolean isNewObject = false;
            File downloadedFile = new File(assetsDownloadFolder + File.separator + AssetsManager.sharedInstance().assetsFileNameFromFile(fileName));
            JSONObject questionCategoryContent;
            // A file that was not downloaded is read from the bundled assets only to get its id,
            // so that the category survives the deletion pass without being reconfigured. If the
            // bundled copy is also absent, the id is never removed from the map, and that category
            // is deleted at the end.
            if(!downloadedFile.exists()) {
                InputStream questionCategoryContentStream = AssetsManager.sharedInstance().inputStreamForFile(fileName);
                if(questionCategoryContentStream == null)
                    continue;
                String dicContent = FileUtils.stringContent(questionCategoryContentStream);
                questionCategoryContent = new JSONObject(dicContent);
                String uid = questionCategoryContent.getString("id");
                categoriesToBeDeleted.remove(uid);
                continue;
            }
            else {
                String dicContent = FileUtils.stringContent(downloadedFile);
                questionCategoryContent = new JSONObject(dicContent);
            }

            String uid = questionCategoryContent.getString("id");

            QuestionCategory category = categoriesToBeDeleted.get(uid);
            if (category != null) {
                categoriesToBeDeleted.remove(uid);
                // An item without a timestamp counts as 0. With a stored timestamp of 5, a new
                // value of 7 updates the category, while 5 or lower skips it. A skipped category
                // has already left the deletion map, so it is kept unchanged.
                int objectTimestamp = questionCategoryContent.optInt("timestamp", 0);
                if(objectTimestamp > category.getTimestamp()) { //need to update the category only if the new object timestamp is bigger than the current one
                    isNewObject = false;
                }
                else //nothing to update here
                    continue;
            } else {
                // A new category is saved here once before it is configured, and saved again at
                // the end of the loop.
                category = new QuestionCategory();
                category.save();
                isNewObject = true;
            }

            // Position follows the item's index in the configuration array, so category order
            // matches the order of the configuration file.
            category.setPosition(i);
            category.setTraining(training);
            category.configureWithMap(JSONUtils.jsonObjectToMap(questionCategoryContent));

            JSONArray questionsArray = questionCategoryContent.getJSONArray("data");
            category.updateQuestionsWithData(questionsArray);
            // Badges are generated only for newly created categories, not for updated ones.
            if(isNewObject)
                category.generateBadges();

            category.save();
        }

        //delete all old objects that are not in the configurationData array
        for(QuestionCategory questionCategory : categoriesToBeDeleted.values()) {
            questionCategory.delete();
        }

        // This runs after all category changes, still inside the same transaction.
        Badge.refreshAggregateBadges();
    }

    @Override
    public void executeCompletion(TrainingUpdate trainingUpdate) {
        // This advances the update past the database stage, and the new status is persisted.
        trainingUpdate.setUpdateStatus(TrainingUpdateStatus.Completion);

        trainingUpdate.save();
    }
}
