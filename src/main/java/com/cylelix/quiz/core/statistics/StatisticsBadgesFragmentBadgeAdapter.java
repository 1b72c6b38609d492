/*
 * Binds the won-badges query, ordered by "uid", to list rows. The column mapping is empty, so
 * getView fills each row by hand: it rebuilds a Badge from the cursor row, sets its description
 * and text color, and takes the icon from the badge's condition. The adapter opens the cursor
 * itself, and StatisticsBadgesFragment closes it.
 */
package com.cylelix.quiz.core.statistics;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.badgeCondition.BadgeCondition;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Badge;
import com.cylelix.quiz.core.utils.TypefaceManager;

public class StatisticsBadgesFragmentBadgeAdapter extends SimpleCursorAdapter
{
    private Context context;

    public StatisticsBadgesFragmentBadgeAdapter(Context context)
    {
        // The empty from/to arrays mean the base adapter binds no columns itself, and flag 0
        // registers no content observer, so the list does not requery on its own.
        super(
                context,
                R.layout.cell_fragment_statistics_badges,
                Badge.helper().allObjectsCursorWithCondition(Badge.wonBadgesCondition(), "uid"),
                new String[] {},
                new int[] {},
                0);
        this.context = context;
    }

    @Override
    public View getView(int position, View inView, ViewGroup viewGroup)
    {
        View v = super.getView(position, inView, viewGroup);
        // A null inView means the row was freshly inflated; recycled rows already carry the
        // typeface, so it is set once per row view.
        if (inView == null)
        {
            TypefaceManager.sharedInstance().configureViewTypeface(v, R.id.cell_fragment_statistics_badges_name_textview, "FUTURA_STD");
        }

        // getItem returns the adapter's cursor moved to this position, which buildObject reads as
        // one Badge.
        Badge badge = Badge.helper().buildObject((Cursor)getItem(position));

        TextView badgeNameTextView = (TextView)v.findViewById(R.id.cell_fragment_statistics_badges_name_textview);
        badgeNameTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.badgesCell.text"));
        badgeNameTextView.setText(badge.badgeDescription());

        ImageView badgeImageView = (ImageView)v.findViewById(R.id.cell_fragment_statistics_badges_icon_imageview);
        // The condition is cast to BadgeCondition to get its list icon, which needs the context
        // stored in the constructor.
        badgeImageView.setImageDrawable(((BadgeCondition) badge.getCondition()).listIconImage(context));

        return v;
    }
}
