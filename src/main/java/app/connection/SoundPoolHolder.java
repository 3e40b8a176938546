/*
 * Shared static holder for one SoundPool and one loaded sound id.
 */
package app.connection;

import android.media.SoundPool;

public final class SoundPoolHolder {
 public static SoundPoolHolder instance;
 public SoundPool soundPool;
 public int soundId;
 }
