/*
 * Shows a native Android alert dialog with three buttons and blocks the calling thread until one
 * is tapped. UnityModalView copies the texts into fields, posts showDialog to the UI thread and
 * waits on a semaphore that starts with no permits. Each button listener writes its index to
 * result and releases one permit, which wakes the caller to return it. If the wait is interrupted,
 * the dialog is dismissed and -1 comes back.
 */
package com.meldelix.core.errorhandling;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Semaphore;

public class ModalWindow {
    
    /* Recieves 3 button titles and returns a
     * number between 0 and 2, or -1 if the wait
     * is interrupted.
     *
     * Displays a native modal window title,
     * sets custom button titles and stalls the
     * unity thread.
     */

    private int result;
    /**
     * Starts with zero permits, so acquire blocks until a button listener releases one.
     */
    private final Semaphore dialogSemaphore = new Semaphore(0, true);
    private AlertDialog errorDialog;

    private String title;
    private String message;
    private String button0;
    private String button1;
    private String button2;

    /**
     * Runs on the UI thread and reads the text fields that UnityModalView sets before posting it.
     */
    private final Runnable showDialog = new Runnable() {
        public void run() {
            errorDialog = new AlertDialog.Builder(UnityPlayer.currentActivity).create();
            errorDialog.setTitle(title);
            errorDialog.setMessage(message);
            // The indices follow argument order, not screen position: button0 is neutral (0),
            // button1 negative (1), button2 positive (2).
            errorDialog.setButton(DialogInterface.BUTTON_NEUTRAL, button0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result = 0;
                    dialogSemaphore.release();
                }
            });
            
            errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, button1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result = 1;
                    dialogSemaphore.release();
                }
            });
            
            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, button2, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result = 2;
                    dialogSemaphore.release();
                }
            });
            
            // Without this, back or an outside tap could close the dialog with no release, leaving
            // the caller blocked.
            errorDialog.setCancelable(false);
            errorDialog.show();
        }
    };

    public int UnityModalView(String title, String message, String button0, String button1, String button2)
	{
        // Stays -1 when the wait is interrupted before any button sets it.
        result = -1;
        this.title = title;
        this.message = message;
        this.button0 = button0;
        this.button1 = button1;
        this.button2 = button2;
        // A permit left by a dialog whose caller was interrupted must not answer this call.
        dialogSemaphore.drainPermits();

		UnityPlayer.currentActivity.runOnUiThread(showDialog);

		try {
            dialogSemaphore.acquire();
        } catch (InterruptedException e) {
            // Reads the field once, so the null check and the dismiss act on the same dialog.
            AlertDialog errorDialog = this.errorDialog;
            if (errorDialog != null) {
                errorDialog.dismiss();
            }
        }
        errorDialog = null;
		return result;
    }

}
