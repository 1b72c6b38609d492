/*
 * Enum of quiz completion modes, each tied to a string code; completionTypeForValue maps a code
 * back to its mode.
 */
package com.cylelix.quiz.core.data.quizManager.types;

public enum QuizCompletionType {
    Standard("standard"),
    AllQuestionsPresented("allQuestionsCompleted");

    private String value;

    QuizCompletionType(String value) {
        this.value = value;
    }

    /**
     * Compares the codes case-sensitively and falls back to Standard for null or unmatched input,
     * so it never returns null.
     */
    public static final QuizCompletionType completionTypeForValue(String value) {
        if (value != null) {
            for (QuizCompletionType completionMode:values()) {
                if (completionMode.value.equals(value)) {
                    return completionMode;
                }
            }
            return Standard;
        }
        return Standard;
    }
}
