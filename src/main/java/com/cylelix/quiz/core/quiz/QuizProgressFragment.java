/*
 * Shows quiz progress as a vertical track drawn by QuizProgressView, with a cursor image that
 * climbs it one step per call, a dot left on each passed step, and a target image. The step count
 * can be set before or after the view exists and survives instance-state saves; the target image
 * is held until the view exists. After the first layout the track gets bottom padding of half the
 * cursor height and the cursor is placed on step 0, because positions depend on measured sizes.
 * moveCursorUp and moveCursorDown keep currentStep, the dot list and the cursor translation in
 * step, and reaching the final step slides the cursor 600 px up instead of onto a track position.
 */
package com.cylelix.quiz.core.quiz;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cylelix.quiz.core.R;

import java.util.ArrayList;
import java.util.List;

public class QuizProgressFragment extends Fragment {
    //region Constants
    private final static String STEPS_COUNT_KEY = "stepsCount";
    //endregion

    //region Attributes
    private int currentStep = 0;
    /**
     * currentStep runs from 0 to this value; reaching it triggers the 600 px slide.
     */
    private int stepsCount;
    /**
     * Image waiting for onCreateView when it was set before the view existed; null once applied.
     */
    private Drawable targetImage;
    /**
     * Dots for passed steps, in the order they were added; their count always equals currentStep.
     */
    protected List<ImageView> addedDotImageView = new ArrayList<>();
    protected RelativeLayout parentRelativeLayout;
    protected QuizProgressView quizProgressView;
    /**
     * Pixel distance of one step, measured on the first move up after a reset and reused for every
     * later move in either direction; 0 means not measured yet.
     */
    protected int translateValue;
    private ImageView cursorView;
    private ImageView targetImageView;
    /**
     * Child index of the track in its parent, so that dots are inserted just after it in drawing
     * order.
     */
    private int progressViewIndex;

    //endregion
    public QuizProgressFragment() {
    }

    public static QuizProgressFragment newInstance()
    {
        QuizProgressFragment fragment = new QuizProgressFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_quiz_progress, container, false);
        if (savedInstanceState != null)
        {
            // Restores a count saved by onSaveInstanceState; with no saved state, the value from
            // setStepsCount is kept.
            stepsCount = savedInstanceState.getInt(STEPS_COUNT_KEY);
        }
        cursorView = (ImageView)view.findViewById(R.id.fragment_quiz_progress_cursor_imageview);
        quizProgressView = (QuizProgressView)view.findViewById(R.id.fragment_quiz_progress_progressview);
        quizProgressView.setStepsCount(stepsCount);
        targetImageView = (ImageView)view.findViewById(R.id.fragment_quiz_target_imageview);
        if(targetImage != null)
        {
            targetImageView.setImageDrawable(targetImage);
        }
        progressViewIndex = ((RelativeLayout)view.findViewById(R.id.fragment_quiz_layout)).indexOfChild(quizProgressView);
        parentRelativeLayout = (RelativeLayout)view.findViewById(R.id.fragment_quiz_layout);
        // Sizes are zero until layout, so padding and cursor placement wait for the first global
        // layout.
        view.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout()
            {
                // Reserving half the cursor height under the bottom circle keeps a cursor centered
                // on step 0 from reaching past the track's bottom.
                quizProgressView.setPadding(0, 0, 0, (int)((double)cursorView.getHeight() / 2d));
                resetCursor();
                // The listener runs only once; the older removal method is used below JELLY_BEAN.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(STEPS_COUNT_KEY,stepsCount);
    }

    public void moveCursorUp()
    {
        // At stepsCount nothing happens, so calls after the final step are ignored.
        if( currentStep < stepsCount)
        {
            // The dot goes on the step being left, before currentStep advances: from step 0 of 3,
            // the first call marks step 0 and moves to step 1.
            addDotImage();
            currentStep++;
            // computeYForStep returns 0 for a step equal to stepsCount, so the final step gets the
            // fixed slide instead of a track position.
            if( currentStep == stepsCount)
            {
                winCursorAnimation(cursorView);
            }
            else
            {
                // Measured once as the margin gap between step 0 and step 1; later steps reuse it
                // because the track spaces steps evenly, apart from rounding.
                if( translateValue == 0)
                {
                    RelativeLayout.LayoutParams currentParams = (RelativeLayout.LayoutParams) cursorView.getLayoutParams();
                    int currentMargin = currentParams.topMargin;
                    int newCursorTopMargin = (int) (quizProgressView.computeYForStep(currentStep) - (float) Math.floor(cursorView.getHeight() / 2.0f) + quizProgressView.getTop());
                    translateValue = currentMargin-newCursorTopMargin;
                }
                // A negative translation moves the cursor up the screen.
                cursorView.animate().translationYBy(-translateValue).setDuration(350).start();
            }
        }
    }

    public void moveCursorDown()
    {
        // At step 0 nothing happens, so the empty dot list is never popped.
        if( currentStep != 0)
        {
            ImageView lastAddedDot = addedDotImageView.get(addedDotImageView.size()-1);
            parentRelativeLayout.removeView(lastAddedDot);
            addedDotImageView.remove(lastAddedDot);
            currentStep--;
            // Leaving the final step undoes the 600px win slide instead of one step.
            cursorView.animate().translationYBy(currentStep + 1 == stepsCount ? 600 : translateValue).setDuration(350).start();
        }
    }

    public void resetCursor()
    {
        // Also runs on the first layout; clears margin, translation, step distance and dots so the
        // cursor sits on step 0 again.
        currentStep = 0;
        updateCursor(cursorView, currentStep);
        translateValue = 0;

        for( ImageView imageView : addedDotImageView)
        {
            parentRelativeLayout.removeView(imageView);
        }
        addedDotImageView.clear();
    }

    /**
     * Positions the cursor by its top margin: the step's y in track coordinates, minus half the
     * cursor height to center it, plus the track's top to convert to parent coordinates.
     */
    protected void updateCursor(ImageView cursorView, int step)
    {
        if(cursorView != null)
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = (int) (quizProgressView.computeYForStep(step) - (float) Math.floor(cursorView.getHeight() / 2.0f) + quizProgressView.getTop());
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            cursorView.setLayoutParams(params);
            // The moves are translations on top of this margin, so they are cleared with it.
            cursorView.setTranslationY(0);
        }
    }

    /**
     * A fixed 600 px upward slide in 180 ms, faster than a normal step; moveCursorDown undoes it
     * with the same distance.
     */
    protected void winCursorAnimation(ImageView cursorImageView)
    {
        int translateYTo = -600;
        cursorImageView.animate().translationYBy(translateYTo).setDuration(180).start();
    }

    /**
     * Before onCreateView the image is only stored, and onCreateView applies it.
     */
    public void updateTargetImage(Drawable image)
    {
        targetImage = image;
        if(targetImageView != null)
        {
            targetImageView.setImageDrawable(image);
            targetImage = null;
        }
    }

    private void addDotImage()
    {
        // Needs the activity, so the fragment must be attached when the cursor moves up.
        ImageView imageView =  new ImageView(getActivity());
        Drawable dotDrawable = getResources().getDrawable(R.drawable.quiz_dot);
        imageView.setImageDrawable(dotDrawable);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centered on the step being left, using the drawable's intrinsic height because the new
        // view is not measured yet.
        params.topMargin = (int) (quizProgressView.computeYForStep(currentStep) - (float) Math.floor(dotDrawable.getIntrinsicHeight() / 2.0f) + quizProgressView.getTop());
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imageView.setLayoutParams(params);
        addedDotImageView.add(imageView);
        // Each new dot is inserted right after the track, ahead of earlier dots, and is drawn
        // above the track.
        parentRelativeLayout.addView(imageView, progressViewIndex + 1);
    }
    //region Accessors
    public void setStepsCount(int stepsCount)
    {
        // The cursor and dots are not reset here; before onCreateView, the stored count is passed
        // to the track there.
        this.stepsCount = stepsCount;
        if( quizProgressView != null)
        {
            quizProgressView.setStepsCount(stepsCount);
        }
    }
    protected QuizProgressView getQuizProgressView()
    {
        return quizProgressView;
    }

    protected ImageView getCursorView()
    {
        return cursorView;
    }

    protected RelativeLayout getParentRelativeLayout()
    {
        return parentRelativeLayout;
    }

    public int getStepsCount()
    {
        return stepsCount;
    }

    public int getCurrentStep()
    {
        return currentStep;
    }
    //endregion
}
