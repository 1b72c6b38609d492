/*
 * Holds the fixed strings used as Analytics identifiers: screen tags, event names, behavior names
 * and social network names. The values are the exact text that gets recorded, so changing one
 * starts a separate series in the reports instead of continuing the old one.
 */
package com.cylelix.quiz.core.utils;

public class GATrackerCodes {

	/**
	 * Screen tags, short capitalized words.
	 */
	public static final String GA_QUIZ_TAG = "Quiz";
	public static final String GA_CORRECTION_TAG = "Correction";
	public static final String GA_BADGES_TAG = "Badges";
	public static final String GA_ABOUT_TAG = "About";
    public static final String GA_RANKING_TAG = "Ranking";

    /**
     * Event names in lower camel case, each naming a completed user action or an in-game
     * milestone.
     */
    public static final String GA_ADD_FRIEND_UI_EVENT = "friendAdded";
    public static final String GA_CREATE_PSEUDO_UI_EVENT = "pseudoCreated";
    public static final String GA_THEME_COMPLETED_EVENT = "themeCompleted";
    public static final String GA_ALL_THEMES_COMPLETED_EVENT = "allThemesCompleted";
    public static final String GA_REMOVE_FRIEND_UI_EVENT = "friendRemoved";
    public static final String GA_QUIZ_COMPLETED_EVENT = "quizCompleted";
    public static final String GA_ADD_AVATAR_UI_EVENT = "avatarAdded";
    public static final String GA_BADGE_UNLOCKED_DATA_EVENT = "badgeUnlocked";
    public static final String GA_LEVEL_UP_DATA_EVENT = "levelUp";

    /**
     * Behavior names, each recording whether the user accepted or refused a like or rating
     * request, or opened a comment instead.
     */
    public static final String GA_USER_DID_ACCEPT_LIKE_BEHAVIOR_EVENT = "userDidAcceptLike";
    public static final String GA_USER_DID_REFUSE_LIKE_BEHAVIOR_EVENT = "userDidRefuseLike";
    public static final String GA_USER_DID_ACCEPT_RATE_BEHAVIOR_EVENT = "userDidAcceptToRate";
    public static final String GA_USER_DID_REFUSE_RATE_BEHAVIOR_EVENT = "userDidRefuseToRate";
    public static final String GA_USER_DID_OPEN_COMMENT_BEHAVIOR_EVENT = "userDidOpenCommentAsRating";

    /**
     * Lowercase network names for social invitation hits.
     */
    public static final String GA_SOCIAL_FACEBOOK_INVITATION = "facebook";
    public static final String GA_SOCIAL_MAIL_INVITATION = "email";
    public static final String GA_SOCIAL_MESSAGE_INVITATION = "message";
    public static final String GA_SOCIAL_TWITTER_INVITATION = "twitter";

}
