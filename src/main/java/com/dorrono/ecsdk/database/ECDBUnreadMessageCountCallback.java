/*
 * Callback that receives the loaded unread message count as an int.
 */
package com.dorrono.ecsdk.database;

public interface ECDBUnreadMessageCountCallback {
    void loadedCount(int count);
}
