/*
 * Badge model that adds SQL conditions for won and not-won badges, exchanges its unlocked state
 * with a server as JSON, and rebuilds the conditions of still-locked aggregate badges from the
 * badges they group. Name and description come from the stored condition, and the type enum comes
 * from the stored type integer.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.cylelix.quiz.core.data.badgeCondition.AggregateBadgeCondition;
import com.cylelix.quiz.core.data.badgeCondition.BadgeCondition;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Badge extends AbstractBadge
{
    public final static String BADGES_FOLDER = "badges";
    public final static String BADGES_FILE_EXTENSION = ".png";
    
    public Badge()
    {
        // default constructor should stay public
        super();
    }
    
    public Badge(Cursor cursor)
    {
        super(cursor);
    }
    
    public Badge(ContentValues contentValues)
    {
        super(contentValues);
    }
    
    public Badge(Map<String, Object> object)
    {
        super(object);
    }

    /**
     * Matches badges whose unlocked flag is stored as the integer 1.
     */
    public static String wonBadgesCondition()
    {
        return "unlocked = 1";
    }
    
    public static String notWonBadgesCondition()
    {
        return "unlocked = 0";
    }
    
    /**
     * Loads every badge whose type is the aggregate value 0. Each locked one gets a new condition
     * built from the badges its aggregatedBadgesCondition() selects and is then saved; unlocked
     * ones are left unchanged.
     */
    public static void refreshAggregateBadges()
    {
        List<Badge> aggregateBadges = helper().buildObjects("type = " + BadgeType.BadgeTypeAggregate.getValue());
        for (Badge badgeAggregate : aggregateBadges)
        {
            if(!badgeAggregate.isUnlocked())
            {
                badgeAggregate.setCondition(AggregateBadgeCondition.aggregateBadgeCondition(helper().buildObjects(badgeAggregate.aggregatedBadgesCondition())));
                badgeAggregate.save();
            }
        }
    }
    
    public String aggregatedBadgesCondition()
    {
        return "uid = '" + badgeType().getAggregateBadgeUID() + "'";
    }
    
    /**
     * A missing "is_unlocked" key sets the badge back to locked.
     */
    public void configureWithServerData(JSONObject data)
    {
        setUnlocked(data.optBoolean("is_unlocked", false));
    }
    
    /**
     * Writes "id" and "is_unlocked", the keys that Learner reads back; on a JSON error the trace
     * is printed and a partly filled object is returned.
     */
    public JSONObject appData()
    {
        JSONObject badgeAppData = new JSONObject();
        try
        {
            badgeAppData.put("id", getUid());
            badgeAppData.put("is_unlocked", getUnlocked());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return badgeAppData;
    }
    
    public void reset()
    {
        setUnlocked(false);
    }
    
    /**
     * Requires the stored condition to be a BadgeCondition, or the cast throws.
     */
    public String name()
    {
        return ((BadgeCondition)getCondition()).name();
    }
    
    public String badgeDescription()
    {
        return ((BadgeCondition)getCondition()).badgeDescription();
    }
    
    public BadgeType badgeType()
    {
        return BadgeType.badgeTypeFromInteger(getType());
    }
}
