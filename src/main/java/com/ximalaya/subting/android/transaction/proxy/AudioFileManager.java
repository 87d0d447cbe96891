/*
 * Keeps one shared, lazily created registry mapping string keys to AudioFile objects. getSession
 * returns the single instance, and every other method forwards to a ConcurrentHashMap, so threads
 * need no locking of their own.
 */
package com.ximalaya.subting.android.transaction.proxy;

import java.util.concurrent.ConcurrentHashMap;

public class AudioFileManager
{
  /**
   * Volatile so that, under the double-checked locking in getSession, no thread sees a half-built
   * instance.
   */
  private static volatile AudioFileManager audioFileManager;

  private static final Object INSTANCE_LOCK = new Object();

  private ConcurrentHashMap<String, AudioFile> _objectContainer = new ConcurrentHashMap<String, AudioFile>();

  private AudioFileManager()
  {
  }

  public static AudioFileManager getSession()
  {
    if (audioFileManager == null)
      synchronized (INSTANCE_LOCK)
      {
        // Checked again under the lock because two threads may both pass the first check.
        if (audioFileManager == null)
          audioFileManager = new AudioFileManager();
      }
    return audioFileManager;
  }

  public void put(String key, AudioFile file)
  {
    this._objectContainer.put(key, file);
  }

  public void putIfAbsent(String key, AudioFile file)
  {
    this._objectContainer.putIfAbsent(key, file);
  }

  public AudioFile get(String key)
  {
    return this._objectContainer.get(key);
  }

  public void cleanUpSession()
  {
    this._objectContainer.clear();
  }

  public void remove(String key)
  {
    this._objectContainer.remove(key);
  }

  public boolean containsKey(String key)
  {
    return this._objectContainer.containsKey(key);
  }
}
