/*
 * Checks the external storage state. Storage that is absent or mounted read-only makes isAvailable
 * return false.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.os.Environment;

final class Storage {
    /**
     * True when external storage, where the audio cache lives, is mounted for reading and writing.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
