/*
 * Shows a grid of question categories read from the database and, when one is tapped, either
 * explains in an alert why its quiz can't start or asks the app's navigation to push a quiz screen
 * for it. onCreateView builds the grid over a category cursor and styles the title and caption
 * from configuration and localization keys. onItemClick reads the tapped row from that same
 * cursor, and onDestroyView closes it.
 */
package com.cylelix.quiz.core.theme;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.QuizConfiguration;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.quiz.QuizFragment;
import com.cylelix.quiz.core.utils.AlertsUtils;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

public class ThemeFragment extends Fragment implements AdapterView.OnItemClickListener {
    private GridView gridView;

    /**
     * The arguments are an empty Bundle, and nothing in this class reads them.
     */
    public static ThemeFragment newInstance() {
        ThemeFragment fragment = new ThemeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ThemeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_theme, container, false);
        gridView = (GridView)view.findViewById(R.id.fragment_theme_gridView);
        // Rows come ordered by the "position" column, and the adapter keeps this cursor for the
        // grid's lifetime; onDestroyView closes it.
        gridView.setAdapter(new ThemeFragmentCursorAdapter(getActivity(), QuestionCategory.helper().allObjectsCursor("position")));
        gridView.setOnItemClickListener(this);

        TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.fragment_theme_caption_textView, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.fragment_theme_title_textView, "FUTURA_HEAVY");
        TextView themeCaptionTextView = (TextView) view.findViewById(R.id.fragment_theme_caption_textView);
        TextView themeTitleTextView = (TextView) view.findViewById(R.id.fragment_theme_title_textView);

        themeCaptionTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.themePicker.text"));
        themeTitleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text"));
        themeTitleTextView.setText(LocalizationManager.sharedInstance().localizedString("ThemePickerViewController.title"));
        themeCaptionTextView.setText(LocalizationManager.sharedInstance().localizedString("ThemePickerViewController.chooseATheme.caption"));

        return view;
    }

    @Override
    public void onDestroyView() {
        // The grid is still referenced here, so its adapter's cursor can be reached and closed; a
        // later view gets a fresh cursor from onCreateView.
        super.onDestroyView();
        ((ThemeFragmentCursorAdapter) gridView.getAdapter()).getCursor().close();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
        // For a cursor adapter the item is the shared cursor moved to this row, so buildObject
        // below reads the tapped category; the same cursor also feeds the grid's cells.
        Cursor cursor = (Cursor) gridView.getItemAtPosition(position);
        QuestionCategory category = QuestionCategory.helper().buildObject(cursor);

        QuizConfiguration configuration = category.getQuizConfiguration();
        // A category with no quiz configuration has no availability rules and opens directly.
        if (configuration != null) {
            QuizConfiguration.Availability availability = configuration.checkAvailability();
            String message = "";
            // Only the three blocking states set a message; any other state, such as Available,
            // leaves it empty and falls through to opening the quiz. Example: Expired gives the
            // localized expiry text, so the alert is shown and the method returns without
            // navigating.
            switch (availability) {
                case Expired:
                    message = LocalizationManager.sharedInstance().localizedString("QuizConfiguration.quizExpired.message");
                    break;
                case RunLimitReached:
                    message = LocalizationManager.sharedInstance().localizedString("QuizConfiguration.quizRunLimitReached.message");
                    break;
                case NotYetAvailable:
                    message = LocalizationManager.sharedInstance().localizedString("QuizConfiguration.quizNotYetAvailable.message");
                    break;
                default:
                    break;
            }

            // A non-empty message means the quiz is blocked, and returning here keeps it from
            // being pushed.
            if (message.length() > 0) { //Show alert
                AlertsUtils.sharedInstance().showAlertInfo(getActivity(), message);
                return;
            }
        }

        showQuizForCategory(category);
    }

    /**
     * Protected so a subclass can change how the quiz is opened. This version posts a push event
     * on the default EventBus carrying a new QuizFragment and the tag QuizFragment, and leaves the
     * actual transaction to whatever subscribes.
     */
    protected void showQuizForCategory(QuestionCategory category) {
        EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(QuizFragment.newInstance(category), "QuizFragment"));
    }
}
