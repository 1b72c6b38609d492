/*
 * Reports progress of an update step: a step finished, failed, or downloaded a file. Every event
 * holds the step it concerns, and only FileDownloaded events carry the downloaded File. The
 * private constructor leaves the three factories as the only way to create events.
 */
package com.cylelix.quiz.core.events;

import com.cylelix.quiz.core.data.dataUpdate.steps.UpdateManagerStep;

import java.io.File;

public class UpdateManagerEvent {

    public enum UpdateManagerEventType {
        FileDownloaded,
        StepCompleted,
        StepFailure
    }

    private UpdateManagerStep step;
    /**
     * Set only by fileDownloadedEvent; getFile returns null for the other two types.
     */
    private File downloadedFile;
    private UpdateManagerEventType eventType;

    private UpdateManagerEvent(UpdateManagerStep step, UpdateManagerEventType updateManagerEventType) {
        this.step = step;
        eventType = updateManagerEventType;
    }

    public static UpdateManagerEvent stepCompletedEvent(UpdateManagerStep step) {
        return new UpdateManagerEvent(step, UpdateManagerEventType.StepCompleted);
    }

    /**
     * Builds the StepFailure type; unlike the other two factories, its name has no "Event" suffix.
     */
    public static UpdateManagerEvent stepFailure(UpdateManagerStep step) {
        return new UpdateManagerEvent(step, UpdateManagerEventType.StepFailure);
    }

    public static UpdateManagerEvent fileDownloadedEvent(UpdateManagerStep step, File file) {
        UpdateManagerEvent event = new UpdateManagerEvent(step, UpdateManagerEventType.FileDownloaded);
        event.downloadedFile = file;
        return event;
    }

    public UpdateManagerStep getStep() {
        return step;
    }

    public File getFile() {
        return downloadedFile;
    }

    public UpdateManagerEventType getEventType() {
        return eventType;
    }
}
