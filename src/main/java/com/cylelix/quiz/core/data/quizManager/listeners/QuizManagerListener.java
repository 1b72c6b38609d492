package com.cylelix.quiz.core.data.quizManager.listeners;

import com.cylelix.quiz.core.data.quizManager.QuizManager;

/**
 * Receives the quiz clock of a QuizManager. Both calls arrive on the main thread.
 */
public interface QuizManagerListener
{
    /**
     * Called on every clock tick while the quiz runs, with the time left in milliseconds.
     */
    void quizManagerDidUpdateRemainingTime(QuizManager manager, long remainingTime);

    /**
     * Called once when the quiz duration is over. The clock is already stopped.
     */
    void quizManagerTimeIsUp(QuizManager manager);
}
