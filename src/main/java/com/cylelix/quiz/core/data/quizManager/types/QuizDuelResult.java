/*
 * The possible outcomes of a duel, with Unknown for no outcome.
 */
package com.cylelix.quiz.core.data.quizManager.types;

public enum QuizDuelResult {
    Unknown,
    Win,
    Lose,
    Draw
}
