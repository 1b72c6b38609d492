/*
 * Badge condition met once every badge in a group is unlocked. It is archived as a list of badge
 * UIDs, and the Badge objects are loaded from the database by those UIDs the first time they are
 * needed. Name, description and images come from the first badge's condition through its aggregate
 * methods, while this class's own aggregate methods return null.
 */
package com.cylelix.quiz.core.data.badgeCondition;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.google.common.base.Joiner;
import com.cylelix.quiz.core.data.model.Badge;
import com.cylelix.quiz.core.data.quizManager.QuizManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AggregateBadgeCondition extends BadgeCondition {

    public static final String BADGES_UID_KEY = "badgesUID";

    private List<Badge> badges;
    private List<String> badgesUIDs;

    /**
     * Stores the given badges as the cache and their UIDs for archiving, so an instance built here
     * needs no database query.
     */
    public static AggregateBadgeCondition aggregateBadgeCondition(List<Badge> badges) {
        AggregateBadgeCondition badgeCondition = new AggregateBadgeCondition();

        List<String> uids = new ArrayList<>();
        for (Badge badge : badges) {
            uids.add(badge.getUid());
        }

        badgeCondition.badges = badges;
        badgeCondition.badgesUIDs = uids;

        return badgeCondition;
    }

    @Override
    public boolean conditionMet(QuizManager quizManager) {
        // A group with no badges has none locked, so it counts as met.
        for (Badge badge : getCachedBadgesList()) {
            if (!badge.getUnlocked()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Drawable badgeWonDrawable(Context context) {
        // Needs at least one badge; the first badge's condition supplies the image for the whole
        // group.
        BadgeCondition badgeCondition = (BadgeCondition) getCachedBadgesList().get(0).getCondition();
        return badgeCondition.aggregateBadgeWonImage(context);
    }

    @Override
    public Drawable listIconImage(Context context) {
        BadgeCondition badgeCondition = (BadgeCondition) getCachedBadgesList().get(0).getCondition();
        return badgeCondition.aggregateListIconImage(context);
    }

    @Override
    public Drawable aggregateListIconImage(Context context) {
        return null;
    }

    @Override
    public Drawable aggregateBadgeWonImage(Context context) {
        return null;
    }

    @Override
    public String name() {
        BadgeCondition badgeCondition = (BadgeCondition) getCachedBadgesList().get(0).getCondition();
        return badgeCondition.aggregateName();
    }

    @Override
    public String badgeDescription() {
        BadgeCondition badgeCondition = (BadgeCondition) getCachedBadgesList().get(0).getCondition();
        return badgeCondition.aggregateBadgeDescription();
    }

    @Override
    public String aggregateName() {
        return null;
    }

    @Override
    public String aggregateBadgeDescription() {
        return null;
    }

    /**
     * Rebuilds the UID list from the archive's badgesUID array; getJSONArray throws JSONException
     * when that key is missing.
     */
    @Override
    public void configureObjectFromArchive(JSONObject object) throws JSONException {
        badgesUIDs = new ArrayList<>();
        JSONArray badgesUIDList = object.getJSONArray(BADGES_UID_KEY);
        for (int i=0; i<badgesUIDList.length(); i++) {
            String uid = badgesUIDList.getString(i);
            badgesUIDs.add(uid);
        }
    }

    @Override
    public JSONObject archiveObject() throws JSONException {
        JSONArray badgesUIDList = new JSONArray();
        for (String uid : badgesUIDs) {
            badgesUIDList.put(uid);
        }
        JSONObject object = new JSONObject();
        object.put(BADGES_UID_KEY, badgesUIDList);
        return object;
    }

    /**
     * Loads once on first use and keeps the result; UIDs ["x","y"] give the condition uid in ('x',
     * 'y'). The cursor is closed once the objects are built.
     */
    private List<Badge> getCachedBadgesList() {
        if (badges == null) {
            Cursor c = Badge.helper().allObjectsCursorWithCondition("uid in ('" + Joiner.on("', '").join(badgesUIDs) + "')");
            badges = Badge.helper().buildObjects(c);
            c.close();
        }
        return badges;
    }
}
