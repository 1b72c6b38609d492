/*
 * Switches the quiz's stored content to another language and keeps the user waiting until it is
 * done. A non-cancelable progress dialog is shown, then a background task rebuilds the question
 * categories from that language's asset files inside one database transaction and hands the new
 * code to LocalizationManager. The list of category files comes from
 * database/quiz_configuration.json, and each file is read from database/<languageCode>/. Stored
 * categories are matched to files by their "id": matched ones are updated, new ones are created,
 * and any left unmatched are deleted. updatingDatabase is true from the start of the call until
 * onPostExecute runs, which is what isUpdatingLanguage reports.
 */
package com.cylelix.quiz.core.localization;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.data.database.QuizDatabaseManager;
import com.cylelix.quiz.core.data.model.Badge;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.utils.FileUtils;
import com.cylelix.quiz.core.utils.JSONUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalizationDatabaseUpdate {

    /**
     * True from the start of updateDataBaseLocalization until its task's onPostExecute clears it;
     * it is the only state read by isUpdatingLanguage.
     */
    private static boolean updatingDatabase;

    // -- Database Update --
    public static void updateDataBaseLocalization(final Context context, final String languageCode){
        // Set on the calling thread before the dialog and task start, so a check made at any point
        // during the switch already sees it.
        updatingDatabase = true;

        // Indeterminate and not cancelable, so the user cannot act until onPostExecute dismisses
        // it.
        final ProgressDialog updateProgressDialog = ProgressDialog.show(context, LocalizationManager.sharedInstance().localizedString("globals.info"), //title
                LocalizationManager.sharedInstance().localizedString("globals.loading"), //content
                true, //indeterminate progress
                false); //cancelable

        updateProgressDialog.show();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // All inserts, updates and deletes share one transaction, so they commit
                    // together. If any step throws, setTransactionSuccessful is skipped and
                    // endTransaction rolls the whole rebuild back.
                    QuizDatabaseManager.sharedInstance().getDataBase().beginTransaction();
                    startDatabaseUpdateProcess(languageCode);
                    QuizDatabaseManager.sharedInstance().getDataBase().setTransactionSuccessful();
                    // Reached only when the rebuild succeeded. The setter also posts a
                    // localization event.
                    LocalizationManager.sharedInstance().setCurrentLanguageCode(languageCode);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returning here still leads to onPostExecute, so the dialog closes and the
                    // flag clears even on failure, and the manager keeps its old language.
                    return null;
                }
                finally {
                    QuizDatabaseManager.sharedInstance().getDataBase().endTransaction();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the UI thread once doInBackground returns, whichever way it ended.
                updatingDatabase = false;
                updateProgressDialog.dismiss();
            }
        }.execute();
    }

    private static void startDatabaseUpdateProcess(String languageCode) throws Exception {
        Training training = Training.currentTraining();
        // Nothing is rebuilt when the training already has this code. For example, training "en"
        // and request "en" skips straight to the manager update.
        if(!languageCode.equals(training.getCurrentLanguageCode())){
            updateTrainingWithLanguage(training, languageCode);
            // Runs after the categories, and the badges of new categories, have been rebuilt.
            Badge.refreshAggregateBadges();
            training.setCurrentLanguageCode(languageCode);
            training.save();
        }
    }

    private static void updateTrainingWithLanguage(Training training, String languageCode) throws Exception {

        // The category list is shared by all languages and is read from the top database folder,
        // not the language folder.
        String fileContent = FileUtils.stringContent(AssetsManager.sharedInstance().inputStreamForFile("database/quiz_configuration.json"));
        JSONObject configuration = new JSONObject(fileContent);
        JSONArray data = configuration.getJSONArray("data");
        // For "fr" this gives "database/fr" where the separator is "/".
        String databaseFilesRootPath = "database" + File.separator + languageCode;


        // checking existing categories
        List<QuestionCategory> questionCategories = QuestionCategory.helper().buildObjects();
        // Starts out holding every stored category keyed by uid. Each one matched by a language
        // file is removed, so what is left at the end is what must be deleted.
        Map<String,QuestionCategory> categoriesToBeDeleted = new HashMap<>();
        for (QuestionCategory questionCategory : questionCategories) {
            categoriesToBeDeleted.put(questionCategory.getUid(),questionCategory);
        }

        for(int i=0; i < data.length(); i++){
            boolean categoryInserted = false;
            JSONObject categoryDescription = data.getJSONObject(i);
            // For a "file" entry of "history" and language "fr" this reads
            // database/fr/history.json.
            String fileName = databaseFilesRootPath + File.separator + categoryDescription.getString("file") + ".json";
            String categoryFileContent = FileUtils.stringContent(AssetsManager.sharedInstance().inputStreamForFile(fileName));
            JSONObject categoryContent = new JSONObject(categoryFileContent);
            String uid = categoryContent.getString("id");
            QuestionCategory category = categoriesToBeDeleted.get(uid);
            if (category != null){
                categoriesToBeDeleted.remove(uid);
            }
            else{
                category = new QuestionCategory();
                categoryInserted = true;
                // A new category is saved once here, before its fields are set, and saved again at
                // the end of the iteration.
                category.save();
            }
            // The position is the entry's index in the configuration's data array, so order
            // follows that file.
            category.setPosition(i);
            category.setTraining(training);
            category.configureWithMap(JSONUtils.jsonObjectToMap(categoryContent));
            category.updateQuestionsWithData(categoryContent.getJSONArray("data"));
            if (categoryInserted){
                // Badges are generated only for categories created in this pass; matched
                // categories are left with the badges they already have.
                category.generateBadges();
            }
            category.save();
        }
        // Only categories whose uid appeared in none of the language files remain here.
        for (QuestionCategory questionCategory : categoriesToBeDeleted.values()){
            questionCategory.delete();
        }
    }

    // -- static methods --
    public static boolean isUpdatingLanguage() {
        return updatingDatabase;
    }
}
