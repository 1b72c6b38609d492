package com.cylelix.quiz.core.theme;

import android.os.Bundle;

import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.quiz.duel.QuizDuelCreationFragment;
import com.cylelix.quiz.core.utils.AlertsUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * Theme grid for a duel: the chosen category starts a duel against the opponent instead of a solo
 * quiz. The grid, its locks and availability checks are the ThemeFragment's.
 */
public class ThemeDuelFragment extends ThemeFragment {
    private static final String OPPONENT_DATA_KEY = "opponentData";

    /**
     * The opponent JSON is kept as a string, since a Bundle cannot hold a JSONObject. It may be
     * null (no random opponent found); choosing a theme then only shows an error.
     */
    public static ThemeDuelFragment newInstance(JSONObject opponentData) {
        ThemeDuelFragment fragment = new ThemeDuelFragment();
        Bundle args = new Bundle();
        if (opponentData != null) {
            args.putString(OPPONENT_DATA_KEY, opponentData.toString());
        }
        fragment.setArguments(args);
        return fragment;
    }

    public ThemeDuelFragment() {
        // Required empty public constructor
    }

    @Override
    protected void showQuizForCategory(QuestionCategory category) {
        JSONObject opponentData = null;
        try {
            String opponentString = getArguments().getString(OPPONENT_DATA_KEY);
            if (opponentString != null) {
                opponentData = new JSONObject(opponentString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (opponentData == null) {
            AlertsUtils.sharedInstance().showAlertError(getActivity(), LocalizationManager.sharedInstance().localizedString("globals.duel.standard.error.message"));
            return;
        }

        EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(QuizDuelCreationFragment.newInstance(category, opponentData), "QuizFragment"));
    }
}
