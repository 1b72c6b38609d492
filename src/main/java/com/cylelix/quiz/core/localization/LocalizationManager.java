/*
 * Holds the app's translated strings as a singleton. initLocalizationManager must run before
 * sharedInstance returns anything but null, and one of the two load methods must run before any
 * lookup. Loading fills localizables with one key-to-text map per available language, parsed from
 * database/<code>/Localizable.strings. The current language comes from the training, else the
 * device locale, else the training's default. Lookups fall back to the key itself, $(name)
 * placeholders are substituted, and changing or reloading the language posts a LocalizationEvent
 * on the EventBus.
 */
package com.cylelix.quiz.core.localization;

import android.content.Context;

import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.events.LocalizationEvent;
import com.cylelix.quiz.core.utils.FileUtils;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalizationManager {

    // Constants
    // ------------------------------------------------------------------------------------------------------------

    private final String DATABASE_DIRECTORY         = "database";
    private final String LOCALIZABLES_FILE          = "Localizable.strings";
    /**
     * Matches "$(" followed by letters, digits or underscores and a closing ")", but not when the
     * "$" is preceded by another "$". So "Hi $(user)" matches "$(user)", while "$$(user)" matches
     * nothing and stays escaped.
     */
    private final String PLACEHOLDERS_REGEX = "(?<!\\$)\\${1}\\([a-zA-Z0-9_]+\\)";
    private final String COMMENT_REGEX = "\\/\\*(.|[\r\n])*?\\*\\/";

    private static LocalizationManager sharedInstance;

    // Attributes
    // ------------------------------------------------------------------------------------------------------------
    private Context context;
    private List<String > availableLanguagesCodes;
    private String currentLanguageCode;
    /**
     * Maps each language code to a HashMap<String,String> of key to text. The value is null for a
     * language whose file failed to load.
     */
    private Map<String,Object> localizables;
    private Pattern commentsRegex = Pattern.compile(COMMENT_REGEX);
    private Pattern placeholdersRegex = Pattern.compile(PLACEHOLDERS_REGEX);




    // Init
    // ------------------------------------------------------------------------------------------------------------
    private LocalizationManager(Context context){
        this.context = context;
    }

    /**
     * Replaces any earlier instance, so strings must be loaded again afterwards.
     */
    public static void initLocalizationManager(Context context){
        sharedInstance = new LocalizationManager(context);
    }

    public static LocalizationManager sharedInstance(){
        return sharedInstance;
    }


    // Datas Loading
    // ------------------------------------------------------------------------------------------------------------
    public void loadLocalizablesDataForTraining(Training training){
        // loading available languages
        availableLanguagesCodes = (List) training.getAvailableLanguagesCodes();
        // loading all localizables
        loadLocalizablesData();


        String code = training.getCurrentLanguageCode(); // language already chosen for the training, if any
        if(code == null){
            // checking the availability of user' language in the available languages and set it if possible
            String userLanguage = Locale.getDefault().getLanguage().toLowerCase();
            if(availableLanguagesCodes.contains(userLanguage)){
                code = userLanguage;
            }
            else{
                // Keeps the part before the first "-", for example "pt-br" becomes "pt". An index
                // of 0 is ignored, so the prefix is never empty.
                int index = userLanguage.indexOf("-");
                if(index>0){ // keep only the part before the "-" character
                    String updatedCode = userLanguage.substring(0,index);
                    if(availableLanguagesCodes.contains(updatedCode)){
                        code = updatedCode;
                    }
                }
            }
        }

        // Also catches a code stored on the training that is no longer among the available ones.
        if(code == null || !availableLanguagesCodes.contains(code)){  // if user' language is unavailable, then set it on the default
            code = training.getDefaultLanguageCode();
        }

        // A code taken from the device is not written to the training. The training gets a current
        // code only when the chosen one equals the default, compared ignoring case. For example,
        // with default "en" and an available device language "fr", the training stays null and the
        // manager uses "fr".
        if (training.getCurrentLanguageCode() == null && code.equalsIgnoreCase(training.getDefaultLanguageCode())){
            training.setCurrentLanguageCode(training.getDefaultLanguageCode());
        }
        // Saved in every case, even when nothing on the training changed.
        training.save();
        this.currentLanguageCode = code;
    }

    public void reloadLocalizablesForTraining(Training training) {
        // loading available languages
        availableLanguagesCodes = (List) training.getAvailableLanguagesCodes();
        // set it to current; a language taken from the device is not stored on the training and
        // stays as it is
        if (training.getCurrentLanguageCode() != null) {
            currentLanguageCode = training.getCurrentLanguageCode();
        }
        // loading all localizables
        loadLocalizablesData();
        //post localization event
        EventBus.getDefault().post(LocalizationEvent.localizationUpdatedEvent());

    }

    private void loadLocalizablesData(){
        // A fresh map is built on each load, so languages dropped from the training do not linger.
        localizables = new HashMap<>();
        for(String languageCode : availableLanguagesCodes){
            localizables.put(languageCode,localizablesForLanguageCode(languageCode));
        }
    }





    // Strings access
    // ------------------------------------------------------------------------------------------------------------
    public String localizedString(String key){
        // The files store line breaks as a backslash followed by n, and the regex turns each into
        // a real newline. A missing key returns the key itself, so an untranslated "globals.ok"
        // shows as "globals.ok".
        String localizedString = ((HashMap<String, String>) localizables.get(currentLanguageCode)).get(key);
        return localizedString != null ? localizedString.replaceAll("\\\\n", "\n") : key;
    }

    /**
     * Same lookup for a given language, without changing the current one.
     */
    public String localizedString(String key,String languageCode){
        String localizedString = ((HashMap<String, String>)localizables.get(languageCode)).get(key);
        return localizedString != null ? localizedString.replaceAll("\\\\n", "\n") : key;
    }


    /**
     * Callers pass bare names. For example, {"user": "Ann"} applied to "Hi $(user)" gives "Hi
     * Ann".
     */
    public String localizedStringWithPlaceholders(String key,Map<String, String> placeholders){

        // Getting the localized string
        String localizedText = localizedString(key);

        // updating placeholders with key syntax
        Map<String, String> updatedPlaceholders = new HashMap<>();
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            // Keys are trimmed and wrapped in the placeholder syntax, so " user " becomes
            // "$(user)", which is the form matcher.group returns.
            String phKey = String.format("$(%s)", placeholder.getKey().trim());
            updatedPlaceholders.put(phKey,placeholder.getValue());
        }

        // replacing placeholders with their values in the localized string
        Matcher matcher = placeholdersRegex.matcher(localizedText);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            // When a placeholder has no value, nothing is appended here. The next
            // appendReplacement or appendTail copies the unmatched text as it was, so unknown
            // placeholders stay in the output.
            String value = updatedPlaceholders.get(matcher.group());
            if(value != null){
                // quoteReplacement makes any "$" or "\" in the value literal instead of a group
                // reference.
                matcher.appendReplacement(buffer, Matcher.quoteReplacement(value));
            }
        }
        matcher.appendTail(buffer);

        // updating escaped "$(" inside the final buffer
        String updatedStr = buffer.toString();
        String doubleDollar = "$$(";
        // Runs after substitution, so "cost $$(x)" becomes "cost $(x)". A "$$(" inside an inserted
        // value is turned into "$(" as well.
        updatedStr = updatedStr.replace(doubleDollar,"$(");

        return updatedStr;
    }


    // File loading
    // ------------------------------------------------------------------------------------------------------------

    private HashMap<String,String> localizablesForLanguageCode(String languageCode){

        HashMap<String,String> map;
        try {
            // Getting the right file content
            String filePath = DATABASE_DIRECTORY+"/"+languageCode+"/"+LOCALIZABLES_FILE;
            InputStream myInput = AssetsManager.sharedInstance().inputStreamForFile(filePath);
            String fileContent = FileUtils.stringContent(myInput);

            // Init the result dictionary
            map = new HashMap<>();

            // Parsing file content
            fileContent = commentsRegex.matcher(fileContent).replaceAll("");
            // Each remaining line holds one entry. For example, the line "globals.ok" = "OK";
            // splits into key "globals.ok" and value "OK";, each still quoted.
            String[] lines = fileContent.split("\n");
            for(String line : lines){
                line = line.trim();
                // Only lines with exactly one "=" are kept, so a key or value containing "=" is
                // skipped, as is a key or value too short to hold its quotes (and the ";").
                String[] components = line.split("=");
                if(components.length == 2 && components[0].trim().length() >= 2 && components[1].trim().length() >= 3){
                    String key = components[0];
                    String value = components[1];
                    key = key.trim();
                    // Drops the surrounding quotes, so "globals.ok" in quotes becomes globals.ok.
                    key = key.substring(1, key.length()-1 );
                    value = value.trim();
                    // Drops the leading quote and the trailing quote plus ";". The quoted OK with
                    // its ";" (5 characters) gives substring(1, 3), which is OK.
                    value = value.substring(1, value.length()-2 );
                    map.put(key,value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing asset, stores null for this language instead of a
            // partial map.
            map= null;
        }
        return map;
    }





    // SETTERS / GETTERS
    // ------------------------------------------------------------------------------------------------------------

    public void setCurrentLanguageCode(String currentLanguageCode) {
        // Does not check that the code is among the available ones. The event lets listeners
        // refresh their texts.
        this.currentLanguageCode = currentLanguageCode;
        EventBus.getDefault().post(LocalizationEvent.localizationUpdatedEvent());
    }

    public String getCurrentLanguageCode(){
        return this.currentLanguageCode;
    }

    public List<String> getAvailableLanguagesCodes() {
        return availableLanguagesCodes;
    }

}
