/*
 * Stages of a training update, each paired with the integer stored in the database.
 * trainingUpdateStatusFromInteger maps stored integers back to constants through a lookup map
 * filled in a static initializer.
 */
package com.cylelix.quiz.core.data.model;

import java.util.HashMap;
import java.util.Map;

public enum TrainingUpdateStatus
{
    Downloading(0),
    UpdatingAssets(1),
    UpdatingDatabase(2),
    Completion(3);

    private int value;
    private static Map<Integer, TrainingUpdateStatus> typesIntMap = new HashMap<Integer, TrainingUpdateStatus>();

    public static TrainingUpdateStatus trainingUpdateStatusFromInteger(Integer status)
    {
        TrainingUpdateStatus type;

        // Null, and any integer other than 0 to 3, map to Downloading, the first stage.
        if (status == null)
        {
            type = TrainingUpdateStatus.Downloading;
        }
        else
        {
            type = typesIntMap.get(status);

            if (type == null)
                type = TrainingUpdateStatus.Downloading;
        }

        return type;
    }

    private TrainingUpdateStatus(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }

    /**
     * The block runs after the constants and typesIntMap have been initialized, because the map is
     * declared before it.
     */
    static
    {
        for (TrainingUpdateStatus type : TrainingUpdateStatus.values())
        {
            typesIntMap.put(type.getValue(), type);
        }
    }
}
