package com.cylelix.quiz.core.data.quizManager.listeners;

import com.cylelix.quiz.core.data.quizManager.QuizManagerDuel;

/**
 * Receives the host's replayed answers of a duel, at the time the host gave them. Both calls
 * arrive on the main thread.
 */
public interface QuizManagerDuelListener extends QuizManagerListener
{
    void quizManagerOpponentDidChooseWrongAnswer(QuizManagerDuel manager);

    void quizManagerOpponentDidChooseCorrectAnswer(QuizManagerDuel manager);
}
