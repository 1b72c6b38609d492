/*
 * Signals that the app language changed; LanguageUpdated is the only type, and the private
 * constructor leaves the static factory as the only way to build one.
 */
package com.cylelix.quiz.core.events;

public class LocalizationEvent {
    public enum LocalizationEventType {
        LanguageUpdated,;
    }

    private LocalizationEventType eventType;

    private LocalizationEvent(LocalizationEventType eventType) {
        this.eventType = eventType;
    }

    /**
     * Each call returns a new event object.
     */
    public static LocalizationEvent localizationUpdatedEvent() {
        return new LocalizationEvent(LocalizationEventType.LanguageUpdated);
    }


    public LocalizationEventType getEventType() {
        return eventType;
    }
}
