/*
 * Base for badge rules, pairing the test against a finished quiz with the images and texts shown
 * for the badge. The aggregate methods give the image and wording used when several badges of one
 * kind are shown as a group, which AggregateBadgeCondition reads from its first badge.
 */
package com.cylelix.quiz.core.data.badgeCondition;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import com.cylelix.quiz.core.data.model.ArchivableObject;
import com.cylelix.quiz.core.data.quizManager.QuizManager;

public abstract class BadgeCondition implements ArchivableObject {

    public abstract boolean conditionMet(QuizManager quizManager);

    public abstract Drawable badgeWonDrawable(Context context);
    public abstract Drawable listIconImage(Context context);
    public abstract Drawable aggregateListIconImage(Context context);
    public abstract Drawable aggregateBadgeWonImage(Context context);

    /**
     * Sets saturation to 0 to turn the normal list icon grey; the filter goes on the drawable that
     * listIconImage returned.
     */
    public Drawable listIconLockedImage(Context context) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
        Drawable drawable = listIconImage(context);
        drawable.setColorFilter(cf);
        return drawable;
    }

    public abstract String name();
    public abstract String badgeDescription();
    public abstract String aggregateName();
    public abstract String aggregateBadgeDescription();
}
