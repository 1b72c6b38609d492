/*
 * Loads the application's plist configuration from a raw resource and answers lookups for quiz
 * settings and style values. initConfigurationManager must run first: it builds the shared
 * instance, whose constructor parses the file, and sharedInstance returns null until then. Quiz
 * settings are flattened so nested dictionaries become dotted keys. Style values are flattened the
 * same way, then any value that names a variable is replaced by that variable's definition from
 * the style's variables section.
 */
package com.cylelix.quiz.core.data.configurationManager;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.cylelix.quiz.core.MainActivity;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.utils.ColorUtils;

import java.io.InputStream;

public class ConfigurationManager {
	
	/**
	 * Set only by initConfigurationManager; each further call replaces it with a freshly loaded
	 * instance.
	 */
	private static ConfigurationManager sharedInstance;
	
	/**
	 * Dotted keys match the names produced by flattening, where each nesting level adds a segment,
	 * so sharing.enableTwitterSharing refers to enableTwitterSharing inside a sharing dictionary.
	 */
	public static final String QUIZ_CONFIGURATION_KEY								= "quizConfiguration";
	public static final String CONFIGURATION_ANDROID_APPLICATION_PLAY_STORE_ID_KEY	= "android.applicationPlayStoreID";
	public static final String CONFIGURATION_FOOTER_LOGO_TYPE_KEY					= "logo.type";
	public static final String CONFIGURATION_ENABLE_TWITTER_SHARING_KEY 			= "sharing.enableTwitterSharing";
	public static final String CONFIGURATION_ENABLE_MAIL_SHARING_KEY				= "sharing.enableMailSharing";
	public static final String CONFIGURATION_ENABLE_MESSAGE_SHARING_KEY				= "sharing.enableMessageSharing";
	public static final String CONFIGURATION_ENABLE_FACEBOOK_SHARING_KEY			= "sharing.enableFacebookSharing";
	public static final String CONFIGURATION_CONTACT_MAIL_KEY						= "contactMail";
	public static final String CONFIGURATION_SHARING_URL_KEY						= "sharing.sharingApplicationURL";
	public static final String CONFIGURATION_ANDROID_FACEBOOK_PAGE_URL_KEY			= "sharing.facebookPageURL";
	public static final String CONFIGURATION_DUEL_QUIZ_ENABLED_KEY					= "duelQuizEnabled";
	public static final String CONFIGURATION_RIGHT_ANSWER_POINTS_KEY				= "rightAnswerPoints";
	public static final String CONFIGURATION_RIGHT_ANSWER_ALREADY_ANSWERED_POINTS_KEY	= "rightAnswerAlreadyAnsweredPoints";
	public static final String CONFIGURATION_DUEL_WIN_BONUS_POINTS_KEY				= "duelWinBonusPoints";
	public static final String CONFIGURATION_DUEL_DRAW_BONUS_POINTS_KEY				= "duelDrawBonusPoints";
	public static final String CONFIGURATION_DUEL_LOSS_BONUS_POINTS_KEY				= "duelLossBonusPoints";
	public static final String CONFIGURATION_MULTI_CATEGORIES_KEY					= "multiCategories";
	public static final String CONFIGURATION_ASK_TO_LIKE_FACEBOOK_PAGE_QUIZ_COUNT_KEY		= "askToLikeFacebookPageQuizCount";
	public static final String CONFIGURATION_START_COUNT_NEEDED_TO_RATE_APPLICATION_KEY		= "startCountNeededToRateApplication";
	public static final String CONFIGURATION_IN_APP_PURCHASE_ENABLED_KEY			= "inAppPurchasesEnabled";
	public static final String CONFIGURATION_LOGIN_SCREEN_BACKGROUND_KEY			= "specialLoginScreenBackground";
	public static final String CONFIGURATION_PSEUDO_UPDATE_ALLOWED_KEY				= "pseudoUpdateAllowed";
	public static final String CONFIGURATION_FORGOTTEN_PASSWORD_ENABLED_KEY			= "forgottenPasswordEnabled";
	public static final String CONFIGURATION_ANDROID_SPLASHSCREEN_DURATION_KEY		= "android.splashScreenDuration";
	public static final String CONFIGURATION_QUESTIONS_COUNT_KEY					= "questionsCount";
	public static final String CONFIGURATION_BADGE_SPEED_THRESHOLD_KEY				= "badges.speedThreshold";
	public static final String CONFIGURATION_MIN_CHALLENGE_DURATION_KEY				= "minChallengeDuration";
	public static final String CONFIGURATION_DEFAULT_CHALLENGE_DURATION_KEY			= "defaultChallengeDuration";
	public static final String CONFIGURATION_SHOW_CORRECTION_KEY					= "showCorrection";
	public static final String CONFIGURATION_ENABLE_LOGIN_AUTHENTICATION_KEY		= "enableLoginAuthentication";
	public static final String CONFIGURATION_DISPLAY_BETA_CAPTION					= "displayBetaCaption";
	public static final String CONFIGURATION_QUESTION_CATEGORY_AS_ROCKET_TARGET_KEY	= "questionCategoryAsRocketTarget";
	
	public static final String CONFIGURATION_COUNTDOWN_TEXT_COLOR_KEY			= "texts.color.countdown.text";
	public static final String CONFIGURATION_QUIZ_QUESTION_TEXT_COLOR_KEY		= "texts.color.quizQuestion.text";
	public static final String CONFIGURATION_THEME_PICKER_TEXT_COLOR_KEY		= "texts.color.themePicker.text";
	public static final String CONFIGURATION_SPECIAL_TEXT_COLOR_KEY				= "texts.color.special.text";
	public static final String CONFIGURATION_ACTIVITY_INDICATOR_COLOR_KEY		= "activityIndicator.color";
	public static final String CONFIGURATION_QUIZ_TIMER_TEXT_COLOR_KEY			= "texts.color.quizTimer.text";
	public static final String CONFIGURATION_QUIZ_TIMER_CAPTION_TEXT_COLOR_KEY	= "texts.color.quizTimerCaption.text";
	public static final String CONFIGURATION_RANKING_CELL_TEXT_COLOR_KEY		= "texts.color.rankingCell.text";
	public static final String CONFIGURATION_CELL_TEXT_COLOR_KEY				= "texts.color.cell.text";
	public static final String CONFIGURATION_FOOTER_TEXT_COLOR_KEY				= "texts.color.footer.text";
	public static final String CONFIGURATION_LOGIN_TEXT_COLOR_KEY				= "texts.color.login.text";
	public static final String CONFIGURATION_COMMENT_TEXT_COLOR_KEY				= "texts.color.comment.text";
	public static final String CONFIGURATION_NORMAL_TEXT_COLOR_KEY				= "texts.color.normal.text";
	public static final String CONFIGURATION_ABOUT_TEXT_COLOR_KEY				= "texts.color.about.text";
	public static final String CONFIGURATION_LIST_MESSAGE_TEXT_COLOR_KEY		= "texts.color.listMessage.text";
	public static final String CONFIGURATION_SCORE_TEXT_COLOR_KEY				= "texts.color.score.text";
	public static final String CONFIGURATION_BADGES_CELL_TEXT_COLOR_KEY			= "texts.color.badgesCell.text";
	public static final String CONFIGURATION_BADGE_DESCRIPTION_TEXT_COLOR_KEY	= "texts.color.badgeDescription.text";
	public static final String CONFIGURATION_BADGE_BONUS_TEXT_COLOR_KEY			= "texts.color.badgeBonus.text";
	public static final String CONFIGURATION_RIGHT_ANSWER_TEXT_COLOR_KEY		= "texts.color.rightAnswer.text";
	public static final String CONFIGURATION_WRONG_ANSWER_TEXT_COLOR_KEY		= "texts.color.wrongAnswer.text";
	public static final String CONFIGURATION_STATS_LEVEL_TEXT_COLOR_KEY			= "texts.color.statsLevel.text";
	
	public static final String CONFIGURATION_BUTTON_TEXT_COLOR_KEY				= "buttons.color.text";
	public static final String CONFIGURATION_MENU_BUTTON_TITLE_COLOR_KEY		= "buttons.color.menuButtonTitle";
	public static final String CONFIGURATION_NAVIGATION_BAR_TEXT_COLOR_KEY		= "navigationBar.color.text";
	
	public static final String CONFIGURATION_AVATAR_BORDER_COLOR_KEY			= "stats.color.avatarBorder";
	public static final String CONFIGURATION_PROGRESS_BACKGROUND_COLOR_KEY		= "stats.color.progressBackground";
	public static final String CONFIGURATION_PROGRESS_CONTENT_COLOR_KEY			= "stats.color.progressContent";
	
	public static final String CONFIGURATION_QUIZ_PROGRESS_LINE_COLOR_KEY		= "quizProgress.color.line";
	public static final String CONFIGURATION_QUIZ_PROGRESS_CIRCLE_STROKE_COLOR_KEY	= "quizProgress.color.circleStroke";
	public static final String CONFIGURATION_QUIZ_PROGRESS_CIRCLE_FILL_COLOR_KEY	= "quizProgress.color.circleFill";
	
	public static final String CONFIGURATION_LOGIN_FORGOTTEN_PASSWORD_COLOR_KEY = "login.color.passwordForgotten";
	
	public static final String CONFIGURATION_MESSAGE_POPUP_TEXT_KEY				= "messagePopup.text.color";
	public static final String CONFIGURATION_MESSAGE_POPUP_CONTENT_KEY			= "messagePopup.content.color";
	public static final String CONFIGURATION_MESSAGE_POPUP_BACKGROUND_KEY		= "messagePopup.background.color";
	public static final String CONFIGURATION_MESSAGE_POPUP_CONTENT_RADIUS_KEY	= "messagePopup.content.radius";
	
	public static final String CONFIGURATION_PUSH_POPUP_TITLE_TEXT_KEY			= "pushPopup.content.text.color";
	public static final String CONFIGURATION_PUSH_POPUP_CONTENT_KEY				= "pushPopup.content.color";
	public static final String CONFIGURATION_PUSH_POPUP_BACKGROUND_KEY			= "pushPopup.background.color";
	public static final String CONFIGURATION_PUSH_POPUP_CONTENT_RADIUS_KEY		= "pushPopup.content.radius";
	
	public static final String CONFIGURATION_DUEL_STATS_WIN_COLOR_KEY			= "duelStats.color.win";
	public static final String CONFIGURATION_DUEL_STATS_DEFEAT_COLOR_KEY		= "duelStats.color.defeat";
	public static final String CONFIGURATION_DUEL_STATS_DRAW_COLOR_KEY			= "duelStats.color.draw";
	
	/**
	 * These name sections of the plist itself: quizConfiguration and styleConfiguration sit at the
	 * root, and the style section holds a values dictionary and a variables dictionary.
	 */
	public static final String STYLE_CONFIGURATION_KEY							= "styleConfiguration";
	public static final String VARIABLES_KEY									= "variables";
	public static final String VALUES_KEY										= "values";
	public static final String COLORS_KEY										= "colors";
	public static final String CAPTION_KEY										= "caption";
	
	private Context context;
	
	/**
	 * Each is left null if loading throws before its assignment, and lookups on a null dictionary
	 * then throw NullPointerException.
	 */
	private NSDictionary quizConfiguration;
	private NSDictionary styleConfiguration;
	
	public static void initConfigurationManager(Context context) {
		sharedInstance = new ConfigurationManager(context);
	}
	
	private ConfigurationManager(Context context) {
		this.context = context;
		
		this.loadConfigurationData();
	}
	
	public static ConfigurationManager sharedInstance() {
		return sharedInstance;
	}

	private void loadConfigurationData() {
		try
		{
			InputStream is = context.getResources().openRawResource(R.raw.application_configuration);
			// The root is cast to NSDictionary, so a plist whose top level is not a dictionary
			// ends up in the catch below.
			NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(is);
			is.close();
			
			// Quiz settings are assigned before the style section is touched, so an error in the
			// style data still leaves quiz settings available.
			this.quizConfiguration = flattenDictionary((NSDictionary)rootDict.objectForKey(QUIZ_CONFIGURATION_KEY));
			Log.d("ConfiguratioManager", this.quizConfiguration.toASCIIPropertyList());
			
			NSDictionary styleConfigurationOrigin = (NSDictionary)rootDict.objectForKey(STYLE_CONFIGURATION_KEY);
			// Values are flattened before resolution so their keys become dotted paths. Variables
			// are passed unflattened because resolveValuesUsingVariables expects exactly one level
			// of groups beneath them.
			this.styleConfiguration = resolveValuesUsingVariables(flattenDictionary((NSDictionary)styleConfigurationOrigin.objectForKey(VALUES_KEY)), (NSDictionary)styleConfigurationOrigin.objectForKey(VARIABLES_KEY));
			Log.d("ConfigurationManager", this.styleConfiguration.toASCIIPropertyList());
		}
		catch (Exception ex)
		{
			// Any failure, such as a missing section or a wrong cast, is only logged, and no
			// exception reaches the caller of initConfigurationManager.
			Log.e("ConfigurationManager", ex.getMessage(), ex);
		}
	}
	
	
	public Object valueForQuizConfigurationKey(String key) {
		// A key nested in the plist arrives here as a String, because flattening stores nested
		// leaves as strings. Only top-level entries keep their plist type, such as a boolean or a
		// number. A missing key makes objectForKey return null, and the toJavaObject call then
		// throws.
		return this.quizConfiguration.objectForKey(key).toJavaObject();
	}
	
	public Integer colorForKey(String key) {
		// The string form of the resolved style value is handed to ColorUtils, so a value that
		// named a variable has already been replaced by that variable's definition.
		return ColorUtils.representedColor(valueForKey(key).toString());
	}
	
	public MainActivity.BannerType footerTypeForKey(String key) {
		String type = valueForKey(key).toString();

		// Matching ignores case: DEFAULT gives Default, extendedPartnerLogo gives
		// ExtendedPartnerLogo, and any other text also falls back to Default.
		return (type.equalsIgnoreCase("default")) ? MainActivity.BannerType.Default
				: (type.equalsIgnoreCase("extendedPartnerLogo")) ? MainActivity.BannerType.ExtendedPartnerLogo
						: MainActivity.BannerType.Default;
	}
	
	public Boolean duelQuizEnabled() {
		
		// A missing entry gives false. A present one is cast to Boolean, which holds only while
		// duelQuizEnabled stays a top-level key and so keeps its plist boolean type through
		// flattening.
		if(this.quizConfiguration.objectForKey(ConfigurationManager.CONFIGURATION_DUEL_QUIZ_ENABLED_KEY)!=null && (Boolean)this.quizConfiguration.objectForKey(ConfigurationManager.CONFIGURATION_DUEL_QUIZ_ENABLED_KEY).toJavaObject()) {
			return true;
		}
		return false;
	}
	
	private Object valueForKey(String key) {
		// Returns the raw NSObject, or null for an unknown key, so the toString calls in
		// colorForKey and footerTypeForKey throw for absent keys.
		return this.styleConfiguration.objectForKey(key);
	}
	
	/**
	 * Recursively turns nested dictionaries into one level by joining keys with dots, so {sharing:
	 * {mail: {enabled: true}}} becomes sharing.mail.enabled. Leaves found inside a nested
	 * dictionary are stored through toString and become strings. Leaves at the top of the passed
	 * dictionary keep their original objects.
	 */
	private NSDictionary flattenDictionary(NSDictionary dictionary) {
		
		NSDictionary resDic = new NSDictionary();
		
        for(String key : dictionary.allKeys()){
            NSObject value = dictionary.objectForKey(key);
            // The exact-class check means only NSDictionary itself is descended into; arrays and
            // other values are copied as single entries.
            if(value.getClass().equals(NSDictionary.class)){
                NSDictionary flattenedDic = flattenDictionary((NSDictionary)value);
                for(String subKey : flattenedDic.allKeys()){
                    resDic.put(key + "." + subKey, flattenedDic.objectForKey(subKey).toString());
                }
            }
            else {
                resDic.put(key, value);
            }
        }
        
        return resDic;
    }
	
	/**
	 * Resolves variable names used as style values. The variables dictionary holds groups, each a
	 * dictionary of name to value, and all groups are merged into one flat map; a name defined in
	 * two groups keeps whichever group is visited last. Example: variables {colors: {red:
	 * '#FF0000', alert: 'red'}} and the value texts.color.wrongAnswer.text = 'alert'. Here alert
	 * first resolves to '#FF0000', so the value becomes '#FF0000'.
	 */
	private NSDictionary resolveValuesUsingVariables(NSDictionary values, NSDictionary variables) {
		
		NSDictionary allVariables = new NSDictionary();
		NSDictionary finalAllVariables = new NSDictionary();
		
		for(String key : variables.allKeys()){
            // Each group must itself be a dictionary. Any other entry fails this cast and aborts
            // loading through the caller's catch.
            NSDictionary flattenedDic = (NSDictionary)variables.objectForKey(key);
            for(String subKey : flattenedDic.allKeys()) {
                allVariables.put(subKey, flattenedDic.objectForKey(subKey).toString());
            }
		}
		
		for(String key : allVariables.allKeys()) {
			// One lookup gives exactly one level of indirection: a variable whose value is another
			// variable's name takes that variable's value. In a chain a to b to c, a ends up
			// holding b's unresolved value, the text c.
			NSString variableInVariableValue = (NSString)allVariables.objectForKey(allVariables.objectForKey(key).toString());
			if (variableInVariableValue == null) {
				finalAllVariables.put(key, allVariables.objectForKey(key));
			}
			else {
				finalAllVariables.put(key, variableInVariableValue);
			}
		}

		NSDictionary resDic = new NSDictionary();
        for(String key : values.allKeys()){
            // Values are matched against resolved variable names by their full string. A value
            // that names no variable, such as a literal color, is kept unchanged with its original
            // object.
            NSString variableValue = (NSString)finalAllVariables.objectForKey(values.objectForKey(key).toString());
            if (variableValue == null) {
                resDic.put(key, values.objectForKey(key));
            }
            else {
            	resDic.put(key, variableValue);
            }
        }
        
        return resDic;
    }
}
