/*
 * Maps the integer badge type stored with each badge to an enum constant; only the flawless and
 * time types carry an aggregate badge UID.
 */
package com.cylelix.quiz.core.data.model;

import java.util.HashMap;
import java.util.Map;

public enum BadgeType
{
    BadgeTypeAggregate(0),
    BadgeTypeFlawless(1, "-FlawlessBadgeCondition-Aggregate"),
    BadgeTypeTime(2, "-TimeBadgeCondition-Aggregate"),
    BadgeTypeQuizCount(3),
    BadgeTypeSeriesLength(4);
    
    /**
     * Filled once in the static block from each constant's value, which allows lookups by integer.
     */
    private static Map<Integer, BadgeType> typesIntMap = new HashMap<Integer, BadgeType>();
    
    static 
    {
        for (BadgeType badgeType : values()) typesIntMap.put(badgeType.getValue(), badgeType);
    }
    
    /**
     * Null or unknown integers fall back to BadgeTypeAggregate; for example, 7 gives
     * BadgeTypeAggregate and 2 gives BadgeTypeTime.
     */
    public static BadgeType badgeTypeFromInteger(Integer value)
    {
        BadgeType badgeType = value == null ? BadgeTypeAggregate : typesIntMap.get(value);
        return badgeType == null ? BadgeTypeAggregate : badgeType;
    }
    
    BadgeType(int i)
    {
        value = i;
        aggregateBadgeUID = null;
    }
    
    BadgeType(int i, String id)
    {
        value = i;
        aggregateBadgeUID = id;
    }
    
    private int value;
    private String aggregateBadgeUID;    
    
    public int getValue()
    {
        return value;
    }
    public String getAggregateBadgeUID()
    {
        return aggregateBadgeUID;
    }
}
