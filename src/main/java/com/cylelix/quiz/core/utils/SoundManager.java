/*
 * Preloads a fixed set of short sound effects into a SoundPool and plays them by enum value.
 * initSoundManager creates the single instance and starts loading every sample, and playSound
 * looks up the loaded sample ID for an effect. close releases the pool and clears the instance,
 * after which sharedInstance returns null until initSoundManager runs again.
 */
package com.cylelix.quiz.core.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.cylelix.quiz.core.R;

import java.util.HashMap;
import java.util.Map;

public class SoundManager {
	
	public enum SoundEffect { ButtonSoundEffet, RightAnswerSoundEffet, WrongAnswerSoundEffet, RocketSoundEffet, ChallengeCompleted, GameOver }
	
	private static SoundManager sharedInstance = null;
	private Context context = null;
	
	private SoundPool soundPool;
	private Map<SoundEffect, Integer> sounds;
	
	
	public static void initSoundManager(Context context) {
		sharedInstance = new SoundManager(context);
	}
	
	public static SoundManager sharedInstance() {
		return sharedInstance;
	}
	
	
	
	private SoundManager(Context context) {
		this.context = context;
		
		// At most 3 effects sound at the same time, all on the music stream.
		soundPool = new SoundPool( 3, AudioManager.STREAM_MUSIC, 0 );
		sounds = new HashMap<SoundEffect, Integer>();
		
		// load is asynchronous, so a playSound called right after construction can stay silent
		// until its sample has finished loading.
		sounds.put( SoundEffect.ButtonSoundEffet, soundPool.load(context, R.raw.button, 1) );
		sounds.put( SoundEffect.ChallengeCompleted, soundPool.load(context, R.raw.challenge_completed, 1) );
		sounds.put( SoundEffect.GameOver, soundPool.load(context, R.raw.game_over, 1) );
		sounds.put( SoundEffect.RightAnswerSoundEffet, soundPool.load(context, R.raw.right_answer, 1) );
		sounds.put( SoundEffect.WrongAnswerSoundEffet, soundPool.load(context, R.raw.wrong_answer, 1) );
		sounds.put( SoundEffect.RocketSoundEffet, soundPool.load(context, R.raw.rocket, 1) );
		
	}
	
	public void playSound(SoundEffect soundEffect) {
		
		// Plays at full volume on both channels, with priority 0, no loop and normal rate. All six
		// enum values are mapped in the constructor, so get finds an ID for any non-null effect.
		soundPool.play(sounds.get(soundEffect), 1, 1, 0, 0, 1);
		
	}
	
	public void close() {
		soundPool.release();
		sharedInstance = null;
	}
	
	
	
	
	
}
