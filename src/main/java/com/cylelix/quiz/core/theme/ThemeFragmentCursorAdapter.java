/*
 * Binds each category row of a cursor to a grid cell. The name column fills the title through
 * SimpleCursorAdapter's column mapping, while getView adds the category image, a lock icon or a
 * completion percentage, fonts and colours. getView builds a category from the cursor after the
 * base class has moved it to the requested row, so each cell's state comes from its own row.
 */
package com.cylelix.quiz.core.theme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.QuizConfiguration;
import com.cylelix.quiz.core.utils.TypefaceManager;

import java.io.File;

public class ThemeFragmentCursorAdapter extends SimpleCursorAdapter {
    private Context context;
    /**
     * Reassigned to the cell being bound on every getView call; it carries no state from one call
     * to the next.
     */
    private TextView progressView;
    private TextView titleTextView;

    public ThemeFragmentCursorAdapter(Context context, Cursor cursor) {
        // Flags 0 turns off auto-requery and the content observer, and the base class copies the
        // name column into the title view.
        super(context, R.layout.cell_fragment_theme, cursor,
                new String[] { "name" },
                new int[] { R.id.cell_fragment_theme_category_title_textview },
                0);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view != convertView) { //Configure custom fonts only if convertView is nil (cell creation)
            TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.cell_fragment_theme_category_progress_textview, "FUTURA_STD");
            TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.cell_fragment_theme_category_title_textview, "FUTURA_STD");
        }

        // CursorAdapter.getView has already moved this cursor to position, so buildObject reads
        // the row for this cell.
        Cursor c = getCursor();
        QuestionCategory questionCategory = QuestionCategory.helper().buildObject(c);

        // Images are looked up under a categories folder; if none resolves, the ImageView is left
        // as it was.
        Drawable drawable = AssetsManager.sharedInstance().drawableForFile("categories" + File.separator + questionCategory.getImage());
        if (drawable != null) {
            ImageView imageView = (ImageView) view.findViewById(R.id.cell_fragment_theme_category_image_imageView);
            imageView.setImageDrawable(drawable);
        }

        // Progress is shown only for an unlocked category that either has no quiz configuration or
        // one that is Available; every other case shows the lock.
        if (questionCategory.getUnlocked() && (questionCategory.getQuizConfiguration() == null || questionCategory.getQuizConfiguration().checkAvailability() == QuizConfiguration.Availability.Available)) {
            // The answered count is cast to double before dividing, so there is no integer
            // truncation. Example: 3 of 12 answered gives 25.0, formatted with no decimals as 25%.
            double progress = ((double)questionCategory.getAnsweredQuestions()) / questionCategory.getQuestionsCount() * 100.0;
            progressView = (TextView) view.findViewById(R.id.cell_fragment_theme_category_progress_textview);
            progressView.setText(String.format("%.0f%%", progress));
            progressView.setVisibility(View.VISIBLE);
            progressView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.cell.text"));
            // Each branch sets both the lock and the progress view, because a recycled cell would
            // otherwise keep the previous row's visibility.
            view.findViewById(R.id.cell_fragment_theme_category_lock_imageview).setVisibility(View.INVISIBLE);
        }
        else {
            view.findViewById(R.id.cell_fragment_theme_category_lock_imageview).setVisibility(View.VISIBLE);
            view.findViewById(R.id.cell_fragment_theme_category_progress_textview).setVisibility(View.INVISIBLE);
        }

        titleTextView = (TextView) view.findViewById(R.id.cell_fragment_theme_category_title_textview);
        titleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.cell.text"));

        view.invalidate();
        return view;
    }
}
