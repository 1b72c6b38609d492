/*
 * Extends the quiz progress track with a second cursor for the opponent and two small round
 * avatars, one beside each cursor. onCreateView measures the screen, adds the opponent rocket and
 * both avatar views to the parent layout, and loads avatars for the opponent from the newInstance
 * JSON and for the current user. The duel fragment drives the opponent side through
 * moveOpponentCursorUp and moveOpponentCursorDown. The overridden moveCursorUp, moveCursorDown and
 * resetCursor keep the user's avatar in step with the inherited cursor. Step moves are vertical
 * translations by the inherited translateValue, while moveAvatar at step 0 places an avatar by
 * margins.
 */
package com.cylelix.quiz.core.quiz.duel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.quiz.QuizProgressFragment;
import com.cylelix.quiz.core.utils.RoundedDrawable;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class QuizDuelProgressFragment extends QuizProgressFragment {


    private static final String USER_KEY = "user";
    private static final String OPPONENT_DATA_KEY = "opponentData";

    private ImageView opponentCursorImageView;
    private ImageView opponentAvatarImageView;
    private ImageView userAvatarImageView;
    /**
     * Opponent position, from 0 up to getStepsCount(); reaching the top plays the win animations
     * instead of a step translation.
     */
    private int opponentCurrentStep;
    /**
     * URIs whose completed loads may be applied; both avatar listeners check this one set at
     * callback time.
     */
    private Set<URI> loadingURIs;

    /**
     * Filled in onCreateView before configureAvatarImage reads its density to size the avatars.
     */
    private DisplayMetrics displayMetrics;

    public static QuizDuelProgressFragment newInstance(JSONObject opponentData)
    {
        QuizDuelProgressFragment fragment = new QuizDuelProgressFragment();
        Bundle args = new Bundle();
        args.putString(OPPONENT_DATA_KEY, opponentData.toString());

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        opponentCursorImageView = new ImageView(getActivity());
        opponentCursorImageView.setImageDrawable( this.getResources().getDrawable(R.drawable.quiz_opponent_rocket) );
        // Takes the user cursor's LayoutParams, so the rocket starts at the same margins as the
        // user's cursor.
        opponentCursorImageView.setLayoutParams( this.getCursorView().getLayoutParams() );
        // Inserted just below the last existing child, so that child draws over the rocket. The
        // avatars added afterwards draw on top of everything.
        parentRelativeLayout.addView(opponentCursorImageView, parentRelativeLayout.getChildCount() - 1);

        opponentAvatarImageView = new ImageView(getActivity());
        userAvatarImageView = new ImageView(getActivity());

        configureAvatarImage(opponentAvatarImageView);
        configureAvatarImage(userAvatarImageView);

        parentRelativeLayout.addView(userAvatarImageView);
        parentRelativeLayout.addView(opponentAvatarImageView);

        try {
            // A missing argument, bad JSON or a missing user entry is caught and printed, leaving
            // the avatar views without images.
            JSONObject opponentData = new JSONObject(this.getArguments().getString(OPPONENT_DATA_KEY));

            configureWithOpponentData(opponentData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void configureWithOpponentData(JSONObject opponentData) {
        // A new set per call, so a completed load is applied only if its URI was requested by the
        // latest configuration.
        loadingURIs = new HashSet<URI>();


        // A missing digest defaults to "", so it is treated like an empty one: no load, only the
        // default image.
        String opponentAvatarDigest = opponentData.optJSONObject(USER_KEY).optString("avatarDigest","");

        if (opponentAvatarDigest.length() > 0) {
            URI opponentAvatarURI = QuizCoreApplication.serverURI("user/" + opponentData.optString("userId") + "/avatar");

            // The default image stays until the load completes; failure or cancellation leaves it
            // in place.
            configureDefaultAvatar(opponentAvatarImageView, R.drawable.default_opponent_avatar);

            loadingURIs.add(opponentAvatarURI);

            ImageLoader.sharedInstance().loadImage(opponentAvatarURI, new ImageLoader.ImageLoaderListener()
            {
                @Override
                public void onImageLoadingWillStart(URI resourceLocation)
                {

                }

                @Override
                public void onImageLoaded(URI resourceLocation, Drawable drawable)
                {
                    if (loadingURIs.contains(resourceLocation)) opponentAvatarImageView.setImageDrawable(drawable);
                }

                @Override
                public void onImageLoadingCancelled(URI resourceLocation)
                {

                }

                @Override
                public void onImageFailed(URI resourceLocation)
                {

                }

            });
        }
        else
            configureDefaultAvatar(opponentAvatarImageView, R.drawable.default_opponent_avatar);

        // The user's avatar is fetched only for a non-empty digest, from a URI built on the
        // current user's uid.
        if ( User.currentUser().getAvatarDigest() != null && User.currentUser().getAvatarDigest().length() > 0 ) {
            final URI userAvatarURI = QuizCoreApplication.serverURI("user/" + User.currentUser().getUid() + "/avatar");
            loadingURIs.add(userAvatarURI);

            configureDefaultAvatar(userAvatarImageView, R.drawable.default_avatar);

            ImageLoader.sharedInstance().loadImage(userAvatarURI, new ImageLoader.ImageLoaderListener()
            {
                @Override
                public void onImageLoadingWillStart(URI resourceLocation)
                {

                }

                @Override
                public void onImageLoaded(URI resourceLocation, Drawable drawable)
                {
                    if (loadingURIs.contains(resourceLocation)) userAvatarImageView.setImageDrawable(drawable);
                }

                @Override
                public void onImageLoadingCancelled(URI resourceLocation)
                {

                }

                @Override
                public void onImageFailed(URI resourceLocation)
                {

                }
            });
        }
        else
            configureDefaultAvatar(userAvatarImageView, R.drawable.default_avatar);
    }

    private void configureDefaultAvatar(ImageView imageView, int avatarID) {
        Bitmap avatarBitmap = BitmapFactory.decodeResource( getActivity().getResources(), avatarID );
        imageView.setImageDrawable( new RoundedDrawable(avatarBitmap) );
    }

    private void configureAvatarImage(ImageView avatarImageView) {

        // 40/2 is integer 20, so each avatar is a square of 20 * density pixels, for example 40 px
        // at density 2.0 and 30 px at 1.5.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                Math.round(40/2*displayMetrics.density),
                Math.round(40/2*displayMetrics.density)
        );

        avatarImageView.setLayoutParams(relativeParams);

    }

    public void moveOpponentCursorDown()
    {
        // At the bottom already, so nothing moves and the step never goes below 0.
        if( opponentCurrentStep == 0 )
            return;

        opponentCurrentStep--;

        // Positive Y points down, so this reverses one step of moveOpponentCursorUp.
        opponentCursorImageView.animate().translationYBy(this.translateValue).setDuration(350).start();
        moveAvatar(opponentAvatarImageView, opponentCurrentStep, false, false);
    }

    public void moveOpponentCursorUp()
    {

        // Ignored once the opponent has reached the last step.
        if( opponentCurrentStep >= this.getStepsCount() ) {
            return;
        }

        opponentCurrentStep++;
        if ( opponentCurrentStep == this.getStepsCount() ) {
            // The last step flies the rocket and avatar off instead of translating them by one
            // step.
            this.winCursorAnimation(opponentCursorImageView);
            this.winAvatarAnimation(opponentAvatarImageView);
        } else {
            // Compute the per-step offset once, from the first move
            if (this.translateValue == 0 ) {
                RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) opponentCursorImageView.getLayoutParams();
                int oldTopMargin = layoutParam.topMargin;

                // The offset is the current top margin minus the top margin the cursor would have
                // at this step. For example, 500 - 440 = 60 pixels, which the translation below
                // applies upward.
                int newTopMargin = (int) (quizProgressView.computeYForStep(opponentCurrentStep) - (float) Math.floor(opponentCursorImageView.getHeight() / 2.0f) + quizProgressView.getTop());
                this.translateValue = oldTopMargin - newTopMargin;
            }

            // A negative translation moves up, and the avatar follows by the same amount.
            opponentCursorImageView.animate().translationYBy(-this.translateValue).setDuration(350).start();
            moveAvatar(opponentAvatarImageView, opponentCurrentStep, false, true);
        }
    }

    @Override
    public void resetCursor() {
        super.resetCursor();

        // The avatars are placed by margins here; a translation left by earlier moves slides back
        // to 0.
        opponentCurrentStep = 0;

        updateCursor(opponentCursorImageView, opponentCurrentStep);

        // Step 0 makes moveAvatar place both avatars by margins again: the user's above its cursor
        // and the opponent's below.
        moveAvatar(opponentAvatarImageView, 0, false, false);
        moveAvatar(userAvatarImageView, 0, true, false);

    }

    @Override
    public void moveCursorUp() {
        super.moveCursorUp();
        // Reaching the top flies the user's avatar off instead of moving it one step.
        if(this.getCurrentStep() >= this.getStepsCount())
            winAvatarAnimation( userAvatarImageView );
        else
            moveAvatar( userAvatarImageView, this.getCurrentStep(), true , true);
    }

    @Override
    public void moveCursorDown(){
        super.moveCursorDown();
        // When the new step is 0, moveAvatar returns the avatar to its start placement instead of
        // translating it down.
        moveAvatar( userAvatarImageView, this.getCurrentStep(), true, false);
    }

    /**
     * At step 0, sets the avatar's margins beside the cursor and clears its translation. At other
     * steps, shifts it by translateValue, upward when bUp is true. isUser matters only at step 0,
     * where it picks the side of the cursor.
     */
    protected void moveAvatar (ImageView imageView, int step, boolean isUser, boolean bUp)
    {
        if(imageView!=null)
        {
            if(step==0)
            {
                // At the start position, place the avatar beside the cursor, above it for the user and below it for the opponent
                RelativeLayout.LayoutParams layoutParam_avatar = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                // Example: a 40 px tall avatar gets -20 for the user (the cast truncates -20.8
                // toward zero) and +20 for the opponent.
                int specifyMarginTop = (int) ( (isUser? -0.52 : 0.52) * layoutParam_avatar.height);
                layoutParam_avatar.topMargin = (int) ( getQuizProgressView().computeYForStep(step) - (float) Math.floor(imageView.getHeight()/2.0f) + getQuizProgressView().getTop()) + specifyMarginTop;
                // Example: cursor left 100, avatar width 40 and density 2.0 give 100 - 40 - 10 =
                // 50, a 5 dp gap left of the cursor. Before layout, getWidth() is 0, so only the
                // gap is subtracted.
                layoutParam_avatar.leftMargin = (int) (this.getCursorView().getLeft() - imageView.getWidth() - displayMetrics.density*5);
                imageView.setLayoutParams(layoutParam_avatar);
                // The step moves are translations on top of this margin, so they are undone too.
                imageView.animate().translationY(0).setDuration(350).start();
            }
            else {

                if( bUp )
                    imageView.animate().translationYBy(-this.translateValue).setDuration(350).start();
                else
                    imageView.animate().translationYBy(this.translateValue).setDuration(350).start();
            }

        }
    }

    protected void winAvatarAnimation (ImageView imageView)
    {
        // A fixed 600-pixel upward shift in 180 ms, relative to the current position and not
        // scaled by density.
        imageView.animate().translationYBy(-600).setDuration(180).start();
    }
}
