/*
 * Asks a subscriber to perform one of three actions: send a contact mail, share the app, or rate
 * the app; the event holds nothing but that type.
 */
package com.cylelix.quiz.core.events;

public class IntentEvent {

    public enum IntentEventType {
        SendContactMail,
        ShareApplication,
        RateApplication;
    }

    private IntentEventType eventType;

    public IntentEvent(IntentEventType eventType) {
        this.eventType = eventType;
    }

    public IntentEventType getEventType() {
        return eventType;
    }
}
