/*
 * Keeps one process-wide player for short sound effects and background music. getInstance creates
 * it on the first call, building a SoundPool of five streams (attribute-based on Lollipop and
 * newer, legacy otherwise) and loading ten effects. The static playSoundEffect does nothing before
 * that first call. Effects and music have separate flags, checked only when playback starts. Music
 * uses one MediaPlayer at a time: playMusic stops the current one and picks a random track, while
 * pause, resume and stop act on whichever player is current.
 */
package app.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

import com.melmetro.android.game.yopuzzleBirds.R;

import app.device.DisplayInfo;

import java.util.Random;

@SuppressWarnings("deprecation")
public class SoundManager {

    private static SoundManager instance = null;
    private SoundPool soundPool;                            // soundPool, pool of sound effects
    private SparseIntArray soundIds;                        // soundIds, keys= sound effect ids, values= soundId of the loaded sound effect
    private boolean soundEnabled = true;                    // soundEnabled, flag
    private boolean musicEnabled = true;                    // musicEnabled, flag
    private MediaPlayer musicPlayer = null;
    /**
     * Zero means no music, and a type is stored only after a player was created. stopMusic resets
     * it to zero.
     */
    private int musicType = 0;
    private Context context;
    private int loopCount = 0;                              // flag counts how many times music has been played

    // constructor
    private SoundManager(Context cx) {
        // The application context is kept, so the long-lived singleton does not hold on to the
        // context passed in.
        this.context = cx.getApplicationContext();
        loadSounds();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createSoundPoolModern() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setMaxStreams(5)
                .setAudioAttributes(attributes)
                .build();
    }

    private void createLegacySoundPool() {
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    }

    // static member
    public static SoundManager getInstance(Context cx) {
        if (instance == null) {
            instance = new SoundManager(cx);
        }
        return instance;
    }

    // load all sounds in memory
    private void loadSounds() {
        if (DisplayInfo.isLollipopOrNewer()) {
            createSoundPoolModern();
        } else {
            createLegacySoundPool();
        }
        soundIds = new SparseIntArray();
        // Keys are the effect ids taken by playEffect, and values are SoundPool sample ids.
        // SoundPool loads samples asynchronously, so an effect requested right after construction
        // may not be ready.
        soundIds.put(1, soundPool.load(context, R.raw.sound_win, 1));
        soundIds.put(2, soundPool.load(context, R.raw.sound_click, 1));
        soundIds.put(3, soundPool.load(context, R.raw.sound_start, 1));
        soundIds.put(4, soundPool.load(context, R.raw.sound_join, 1));
        soundIds.put(5, soundPool.load(context, R.raw.sound_rotate, 1));
        soundIds.put(6, soundPool.load(context, R.raw.sound_lose, 1));
        soundIds.put(7, soundPool.load(context, R.raw.sound_move, 1));
        soundIds.put(9, soundPool.load(context, R.raw.sound_wrong, 1));
        soundIds.put(8, soundPool.load(context, R.raw.sound_turn, 1));
        soundIds.put(10, soundPool.load(context, R.raw.sound_swap, 1));
    }

    public static void playSoundEffect(int effectId) {
        if (instance == null) {
            return;
        }
        instance.playEffect(effectId);
    }

    // stop and release the music player
    public void release() {
        stopMusic();
    }

    public int getMusicType() {
        return musicType;
    }

    // pause music player
    public void pauseMusic() {
        if (musicPlayer == null) {
            return;
        }
        musicPlayer.pause();
    }

    // play a sound effect from the soundPool
    public void playEffect(int effectId) {
        if (!soundEnabled) {
            return;
        }
        // Plays at full volume on both channels, priority 1, no loop and normal rate. An id
        // missing from soundIds gives 0 from SparseIntArray.get.
        soundPool.play(soundIds.get(effectId), 1, 1, 1, 0, 1);
    }

    // play music
    public void playMusic(int type) {
        int[] rawRes = null;
        Random random;
        int musicIdx;
        int resourceId;

        // With music disabled, any track already playing keeps going, because the flag only blocks
        // new starts.
        if (!musicEnabled) {
            return;
        }
        // Stopping comes before the type check, so a type other than 1 or 2 ends the current music
        // and leaves nothing playing.
        stopMusic();
        random = new Random();
        resourceId = 0;
        switch (type) {
            case 1:
                musicIdx = random.nextInt(2);
                rawRes = new int[]{
                        R.raw.music_menu_1,
                        R.raw.music_menu_2
                };
                resourceId = rawRes[musicIdx];
                break;
            case 2:
                musicIdx = random.nextInt(5);
                rawRes = new int[]{
                        R.raw.music_bg_1,
                        R.raw.music_bg_2,
                        R.raw.music_bg_3,
                        R.raw.music_bg_4,
                        R.raw.music_bg_5
                };
                resourceId = rawRes[musicIdx];
                break;
            default:
                break;
        }
        if (resourceId == 0) {
            return;
        }
        musicPlayer = MediaPlayer.create(context, resourceId);
        if (musicPlayer == null) {
            return;
        }
        musicType = type;
        musicPlayer.start();
        // The count is reset for each new track, so each track gets its own count of completions.
        loopCount = 0;

        // set completion listener
        musicPlayer.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Each track is played three times before a new one is picked. On the
                        // first and second completions the same player restarts. The third
                        // completion calls playMusic again, which releases this player and draws a
                        // new random track of the same type, possibly the same one.
                        if (++loopCount == 3) {
                            playMusic(musicType);
                        } else {
                            mp.start();
                        }
                    }
                });
    }

    // resume music player
    public void resumeMusic() {
        if (musicPlayer == null) {
            return;
        }
        musicPlayer.start();
    }

    // set music enabled
    public void setMusicEnabled(boolean flag) {
        musicEnabled = flag;
    }

    // set sound enabled
    public void setSoundEnabled(boolean flag) {
        soundEnabled = flag;
    }

    // stop music player
    public void stopMusic() {
        if (musicPlayer == null) {
            return;
        }
        // The listener is detached before release, so the restart logic cannot act on a player
        // that is being torn down.
        musicPlayer.setOnCompletionListener(null);
        musicPlayer.stop();
        musicPlayer.release();
        musicPlayer = null;
        // Clearing the type lets getMusicType report 0 whenever no player exists.
        musicType = 0;
    }
}
