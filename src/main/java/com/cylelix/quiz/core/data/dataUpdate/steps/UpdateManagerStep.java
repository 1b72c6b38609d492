package com.cylelix.quiz.core.data.dataUpdate.steps;

import android.content.Context;

import com.cylelix.quiz.core.data.model.TrainingUpdate;
import com.cylelix.quiz.core.data.model.TrainingUpdateStatus;

/**
 * One stage of a training update. UpdateManager starts it, and the step reports its end through
 * UpdateManagerEvent; executeCompletion then moves the update to its next status.
 */
public abstract class UpdateManagerStep {
    private TrainingUpdateStatus status;

    public UpdateManagerStep(TrainingUpdate update, Context context) {
        // The stage the step was built for. It stays fixed: executeCompletion advances the
        // update's own status before UpdateManager asks the step which stage it was.
        this.status = update.getUpdateStatus();
    }

    public abstract void startProcess();

    public abstract void cancelProcess();

    public abstract void executeCompletion(TrainingUpdate trainingUpdate);

    public TrainingUpdateStatus status() {
        return status;
    }

    /**
     * Runs the step again from the start.
     */
    public void restartProcess() {
        cancelProcess();
        startProcess();
    }
}
