package com.cylelix.quiz.core;

import android.app.Application;
import android.widget.BaseAdapter;

import com.cylelix.quiz.core.duel.finder.friends.DuelFriendsFragmentFriendAdapter;
import com.cylelix.quiz.core.statistics.StatisticsRankingFragmentMapAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * The friends list and the ranking rest on this: once the server has dropped a friend, both
 * friend lists remove the chosen row at once (row 0 is the add-friend cell, row p shows friend
 * p - 1); the screens' tests remove a middle row, these the last one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FriendRowRemovalTest {

    private static JSONArray friends(String... logins) throws Exception {
        JSONArray list = new JSONArray();
        for (String login : logins) {
            list.put(new JSONObject().put("userId", "u-" + login).put("user", new JSONObject().put("login", login)));
        }
        return list;
    }

    private static String loginAt(BaseAdapter adapter, int position) throws Exception {
        return ((JSONObject) adapter.getItem(position)).getJSONObject("user").getString("login");
    }

    @Test
    public void theLastRowGoes() throws Exception {
        DuelFriendsFragmentFriendAdapter duelFriends = new DuelFriendsFragmentFriendAdapter(RuntimeEnvironment.getApplication(), friends("bob", "carol"));
        duelFriends.removeFriend(2);
        assertEquals(2, duelFriends.getCount());
        assertEquals("bob", loginAt(duelFriends, 1));

        StatisticsRankingFragmentMapAdapter ranking = new StatisticsRankingFragmentMapAdapter(RuntimeEnvironment.getApplication(), friends("bob", "carol"));
        ranking.removeFriend(2);
        assertEquals(2, ranking.getCount());
        assertEquals("bob", loginAt(ranking, 1));
    }
}
