package net.elrivex.mysos.activity;

/**
 * The push dialog screen used while the app is in the foreground. It behaves as GcmDialogActivity
 * and differs only in its manifest entry: it stays in the app's own task, while
 * GcmDialogActivity, used from the background, is opened in a task of its own.
 */
public class GcmDialogActivityEx extends GcmDialogActivity {
}
