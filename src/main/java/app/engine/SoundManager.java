/*
 * Plays music and sound effects from raw resources whose id is resourceBase plus the caller's
 * sound id, e.g. id 3 with base 100 opens resource 103. startMusic replaces the player in slot 0
 * and starts it asynchronously once prepared; playSound uses the SoundPool when soundLoaded marks
 * the id, otherwise a fresh MediaPlayer in the rotating effect slots. muted and enabled gate both
 * paths, and no method here assigns context, soundPool or soundIds, so they must be set before
 * playing.
 */
package app.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Slot 0 of mediaPlayers is the music track; slots 1..4 are reused round-robin for effects that
 * are not loaded in the SoundPool.
 */
public final class SoundManager {
  public SoundPool soundPool;

  /**
   * Maps a sound id to the id SoundPool returned when loading it; a missing entry makes playSound
   * return 0 without playing.
   */
  public HashMap<Integer, Integer> soundIds;

  public boolean looping;

  public Context context;

  public boolean muted = false;

  public int resourceBase;

  /**
   * Indexed by sound id and read before any upper bound check, so ids above 99 throw
   * ArrayIndexOutOfBoundsException in playSound.
   */
  public boolean[] soundLoaded = new boolean[100];

  public MediaPlayer[] mediaPlayers = new MediaPlayer[5];

  public boolean enabled = true;

  /**
   * Cycles through 1..4 and never reaches 0, so effects never replace the music player.
   */
  public int nextPlayerIndex = 1;

  /**
   * -1 means no music has been requested yet.
   */
  public int currentMusicId = -1;

  public void playMusic(int id, boolean loop) {
    startMusic(id, loop, false);
  }

  public void startMusic(int id, boolean loop, boolean forceRestart) {
    if (this.muted) return;

    if (!enabled) return;

    if (id < 0) return;

    try {
      looping = loop;

      // Without forceRestart, asking for the id already playing returns early, e.g. playMusic(5)
      // twice keeps the track running.
      if (!forceRestart) {
        // 如果都是同一個id, 也不必再開
        if (currentMusicId == id) {
          if (mediaPlayers[0] != null && mediaPlayers[0].isPlaying()) {
            return;
          }
        }
      }

      // The id is recorded before the new player exists; if setup fails, the early-return check
      // above finds no playing player and the next call tries again.
      currentMusicId = id;

      // -- ok, stop the old music, and prepare the new music
      if (mediaPlayers[0] != null) {
        mediaPlayers[0].stop();

        Thread.sleep(50);

        mediaPlayers[0].release();
        mediaPlayers[0] = null;
      }

      mediaPlayers[0] = new MediaPlayer();

      if (mediaPlayers[0] == null) return;

      int resId = id + resourceBase;

      AssetFileDescriptor assetFileDescriptor = context.getResources().openRawResourceFd(resId);

      if (assetFileDescriptor == null) return;

      mediaPlayers[0].reset();
      mediaPlayers[0].setDataSource(
          assetFileDescriptor.getFileDescriptor(),
          assetFileDescriptor.getStartOffset(),
          assetFileDescriptor.getLength());
      if (looping) mediaPlayers[0].setLooping(true);

      // The listener starts whatever player is in slot 0 when it fires, not necessarily the mp it
      // was given.
      mediaPlayers[0].setOnPreparedListener(
          new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
              try {
                if (mediaPlayers[0] != null) mediaPlayers[0].start();
              } catch (Exception ex) {
              }
            }
          });

      mediaPlayers[0].prepareAsync();

      // The descriptor can be closed once setDataSource has returned.
      assetFileDescriptor.close();

    } catch (Exception e) {
      // Clearing slot 0 makes the next startMusic build a new player.
      mediaPlayers[0] = null;
      e.printStackTrace();

      return;
    }
  }

  /**
   * Returns -1 when muted, disabled, given a negative id or when the player setup fails, 0 for
   * SoundPool playback or a missing pool entry, otherwise the effect slot used (1..4).
   */
  public int playSound(int soundId, boolean looped) {
    if (muted) return -1;

    if (!enabled) return -1;

    if (soundId < 0) return -1;
    // PLAY SOUND first
    if (soundLoaded[soundId]) {
      int loop = 0;
      // A SoundPool loop count of -1 repeats until the stream is stopped.
      if (looped) loop = -1;

      if (!enabled) return 0;

      Integer soundPoolIndex = soundIds.get(soundId);
      if (soundPoolIndex == null) return 0;

      // param is leftVolume, rightVolume, priority, loop, rate
      soundPool.play(
          soundPoolIndex.intValue(),
          0.99f,
          0.99f,
          1,
          loop,
          1.0f);

    } else {
      // not in the sound pool: play it through one of the effect players
      int playerIndex = nextPlayerIndex;
      // Effects are prepared synchronously, so playback has begun by the time the call returns.
      try {
        if (mediaPlayers[playerIndex] != null) {
          mediaPlayers[playerIndex].release();
          mediaPlayers[playerIndex] = null;
        }

        mediaPlayers[playerIndex] = new MediaPlayer();

        int resId = soundId + resourceBase;
        AssetFileDescriptor assetFileDescriptor = context.getResources().openRawResourceFd(resId);

        mediaPlayers[playerIndex].setDataSource(
            assetFileDescriptor.getFileDescriptor(),
            assetFileDescriptor.getStartOffset(),
            assetFileDescriptor.getLength());
        mediaPlayers[playerIndex].prepare();
        mediaPlayers[playerIndex].setLooping(looped);
        mediaPlayers[playerIndex].start();

        mediaPlayers[playerIndex].setVolume(1.0f, 1.0f);

        assetFileDescriptor.close();

        // The slot advances only after a successful start, giving 1, 2, 3, 4, 1; on failure the
        // same slot is reused next time.
        nextPlayerIndex++;

        if (nextPlayerIndex >= mediaPlayers.length) {
          nextPlayerIndex = 1;
        }

      } catch (Exception e) {
        playerIndex = -1;
        e.printStackTrace();
      }

      return playerIndex;
    }

    return 0;
  }

  /**
   * Stops all five players, music included, without releasing them; SoundPool streams are
   * untouched. One try wraps the whole loop, so an exception skips the remaining players.
   */
  public void stopAll() {
    if (!this.enabled) return;

    try {
      int i;
      for (i = 0; i < mediaPlayers.length; i++) {
        if (mediaPlayers[i] != null) {
          mediaPlayers[i].stop();
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Starts at 1 so the music in slot 0 keeps playing.
   */
  public void stopEffects() {
    if (!this.enabled) return;

    try {
      int i;
      for (i = 1; i < mediaPlayers.length; i++) {
        if (mediaPlayers[i] != null && mediaPlayers[i].isPlaying()) {
          mediaPlayers[i].stop();
        }
      }
    } catch (Exception e) {
    }
  }
}
