package com.meldelix.core.errorhandling;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ModalWindowTest {
    @Test
    public void returnsTheIndexOfThePressedButton() throws Exception {
        Robolectric.buildActivity(MeldelixUnityActivity.class).setup();
        int[] buttons = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE};
        AlertDialog shown = null;
        for (int index = 0; index < buttons.length; index++) {
            FutureTask<Integer> unityThread = new FutureTask<>(() -> new ModalWindow().UnityModalView("Error", "Lost connection", "Retry", "Later", "Quit"));
            new Thread(unityThread).start();
            AlertDialog dialog;
            while ((dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog()) == shown) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertEquals("Lost connection", shadowOf(dialog).getMessage());
            dialog.getButton(buttons[index]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            shown = dialog;
            assertEquals(index, (int) unityThread.get(10, TimeUnit.SECONDS));
        }
    }
}
