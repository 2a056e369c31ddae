package com.meldelix;

import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/** Reads the replies that the plug-in sent to Unity's MeldelixUnityCallbacks.HandleCallbacks. */
public final class UnityReplies {
    private UnityReplies() {}

    public static JSONObject handleCallbacks(int index) throws Exception {
        String message = UnityPlayer.messages.get(index);
        assertTrue(message, message.startsWith("MeldelixUnityCallbacks.HandleCallbacks: "));
        return new JSONObject(message.substring(message.indexOf(": ") + 2));
    }
}
