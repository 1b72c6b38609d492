/*
 * Announces a change to the user's profile, such as login, pseudo, rank, score, avatar, language
 * or added friends. Each event has a type, an optional callback that a handler can run with
 * executeSuccessCallback, and an optional untyped payload. Events come from the static factories,
 * since the constructor is private, and the callback and payload can be set afterwards.
 */
package com.cylelix.quiz.core.events;

import java.util.List;

public class UserProfileEvent {
    public enum UserProfileEventType {
        UpdateLogin,
        UserPseudoUpdated,
        UserAddedAsFriend,
        UserRankUpdated,
        UserScoreUpdated,
        UserAvatarUpdated,
        UserProfileEventType,
        UpdateLanguage

    }

    private UserProfileEventType eventType;
    /**
     * Null unless set; executeSuccessCallback does nothing in that case.
     */
    private Runnable successCallback;
    /**
     * Untyped payload; the only factory that fills it is userAddedAsFriendEvent, with a
     * List<String>, which receivers must cast back.
     */
    private Object eventData;

    public static UserProfileEvent updateUserLoginEvent() {
        return new UserProfileEvent(UserProfileEventType.UpdateLogin);
    }

    public static UserProfileEvent updateUserLanguageEvent() {
        return new UserProfileEvent(UserProfileEventType.UpdateLanguage);
    }

    public static UserProfileEvent userRankUpdatedEvent() {
        return new UserProfileEvent(UserProfileEventType.UserRankUpdated);
    }

    public static UserProfileEvent userPseudoUpdatedEvent(){
        return new UserProfileEvent(UserProfileEventType.UserPseudoUpdated);
    }

    public static UserProfileEvent userAvatarUpdatedEvent(){
        return new UserProfileEvent(UserProfileEventType.UserAvatarUpdated);
    }

    public static UserProfileEvent userScoreUpdatedEvent(){
        return new UserProfileEvent(UserProfileEventType.UserScoreUpdated);
    }

    /**
     * The list is stored as given through setEventData, so later changes to it by the caller are
     * visible through getEventData.
     */
    public static UserProfileEvent userAddedAsFriendEvent(List<String> addedFriendsList){
        UserProfileEvent event = new UserProfileEvent(UserProfileEventType.UserAddedAsFriend);
        event.setEventData(addedFriendsList);
        return event;
    }

    private UserProfileEvent(UserProfileEventType eventType) {
        this.eventType = eventType;
    }

    /**
     * Runs the callback on the calling thread when one is set.
     */
    public void executeSuccessCallback() {
        if (successCallback != null) {
            successCallback.run();
        }
    }

    public UserProfileEventType getEventType() {
        return eventType;
    }

    public Runnable getSuccessCallback() {
        return successCallback;
    }

    public void setSuccessCallback(Runnable successCallback) {
        this.successCallback = successCallback;
    }

    public Object getEventData() {
        return eventData;
    }

    public void setEventData(Object eventData) {
        this.eventData = eventData;
    }
}
