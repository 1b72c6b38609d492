/*
 * Enum of the question draw orders, each tied to a string code that drawMethodForValue maps back
 * to its constant.
 */
package com.cylelix.quiz.core.data.quizManager.types;

public  enum QuizDrawMethod  {
    Randomize("randomized"),
    Sorted("sorted") ;

    private String value ;

    QuizDrawMethod(String value) {
        this.value = value ;
    }

    /**
     * Exact, case-sensitive match on the code; null or any unknown string yields Randomize rather
     * than null.
     */
    public static final QuizDrawMethod drawMethodForValue(String value) {
        if (value != null) {
            for (QuizDrawMethod drawMode:values()) {
                if (drawMode.value.equals(value)) {
                    return drawMode ;
                }
            }
            return Randomize ;
        }
        return Randomize ;
    }

}
