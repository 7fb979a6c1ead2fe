/*
 * Provides one shared, deprecated instance, created when getInstance first loads the nested holder
 * class, so no locking is needed.
 */
package com.quaveren.jijian.edit.manager;

@Deprecated
public class AudioThumbManager {
    private static final String TAG = "AudioThumbManager";

    private AudioThumbManager() {
    }

    public static AudioThumbManager getInstance() {
        return AudioThumbManager.InstanceHolder.instance;
    }

    public void addAudio(String path, String id){

    }

    public void removeAudio(String path){

    }

    private static class InstanceHolder {
        private static AudioThumbManager instance = new AudioThumbManager();
    }
}
