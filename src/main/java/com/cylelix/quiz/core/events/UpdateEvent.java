/*
 * Reports the state of a training update. Every event carries its Training and a type, and some
 * types add more: the change log for UpdateCompleted, and a failure reason for UpdateDidFail, plus
 * the missing space when the reason is NotEnoughSpace. Fields not set by a factory keep their
 * defaults, null or 0.
 */
package com.cylelix.quiz.core.events;

import com.cylelix.quiz.core.data.dataUpdate.UpdateManagerFailureReason;
import com.cylelix.quiz.core.data.model.Training;

public class UpdateEvent {

    public enum UpdateEventType {
        NoUpdateAvailable,
        UpdateStarted,
        UpdateAvailable,
        UpdateCompleted,
        UpdateDidFail
    }

    private UpdateEventType eventType;
    /**
     * Set only by updateCompletedEvent; null for every other event.
     */
    private String changeLog;
    private Training training;
    /**
     * Set only by the two failure factories.
     */
    private UpdateManagerFailureReason reason;
    /**
     * Nonzero only when built by updateDidFailBecauseMissingSpaceEvent; otherwise it stays 0.
     */
    private long missingSpace;

    /**
     * Public, unlike the other event classes, so callers can build any type directly; the extra
     * fields are then left unset.
     */
    public UpdateEvent(Training training, UpdateEventType updateEventType) {
        this.eventType = updateEventType;
        this.training = training;
    }

    public static UpdateEvent noUpdateAvailableEvent(Training training) {
        return new UpdateEvent(training, UpdateEventType.NoUpdateAvailable);
    }

    public static UpdateEvent updateStartedEvent(Training training) {
        return new UpdateEvent(training, UpdateEventType.UpdateStarted);
    }

    public static UpdateEvent updateAvailableEvent(Training training) {
        return new UpdateEvent(training, UpdateEventType.UpdateAvailable);
    }

    public static UpdateEvent updateCompletedEvent(Training training, String changeLog) {
        UpdateEvent event = new UpdateEvent(training, UpdateEventType.UpdateCompleted);
        event.changeLog = changeLog;
        return event;
    }

    public static UpdateEvent updateDidFailEvent(Training training, UpdateManagerFailureReason reason) {
        UpdateEvent event = new UpdateEvent(training, UpdateEventType.UpdateDidFail);
        event.reason = reason;
        return event;
    }

    /**
     * Shares the UpdateDidFail type with updateDidFailEvent; a receiver tells them apart by the
     * reason NotEnoughSpace and then reads getMissingSpace.
     */
    public static UpdateEvent updateDidFailBecauseMissingSpaceEvent(Training training, long missingSpace) {
        UpdateEvent event = new UpdateEvent(training, UpdateEventType.UpdateDidFail);
        event.reason = UpdateManagerFailureReason.NotEnoughSpace;
        event.missingSpace = missingSpace;
        return event;
    }

    public UpdateEventType getEventType() {
        return eventType;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public Training getTraining() {
        return training;
    }

    public UpdateManagerFailureReason getReason() {
        return reason;
    }

    public long getMissingSpace() {
        return missingSpace;
    }
}
