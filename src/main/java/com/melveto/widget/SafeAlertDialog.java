/*
 * Wraps AlertDialog.Builder so that showing the dialog can be guarded. Each setter forwards to the
 * builder and returns this for chaining. show() builds the dialog on first use, then displays it
 * only when AppState reports the activity as running, or the app for a plain context. The
 * constructor sets either mContext or mActivity, and that choice decides which AppState check
 * show() uses.
 */
package com.melveto.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class SafeAlertDialog {

    private final Context mContext;
    private final AppCompatActivity mActivity;
    private final AlertDialog.Builder mBuilder;
    /**
     * Null until create() or the first show(). Setters called after that change only the builder,
     * not this dialog.
     */
    private AlertDialog mAlertDialog;

    public SafeAlertDialog(Context context) {
        mContext = context;
        mActivity = null;
        mBuilder = new AlertDialog.Builder(context);
    }

    public SafeAlertDialog(AppCompatActivity activity) {
        mActivity = activity;
        mContext = null;
        mBuilder = new AlertDialog.Builder(activity);
    }

    public SafeAlertDialog setTitle(int titleId) {
        mBuilder.setTitle(titleId);
        return this;
    }

    public SafeAlertDialog setTitle(String title) {
        mBuilder.setTitle(title);
        return this;
    }

    public SafeAlertDialog setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        mBuilder.setPositiveButton(text, listener);
        return this;
    }
    public SafeAlertDialog setPositiveButton(int text, final DialogInterface.OnClickListener listener) {
        mBuilder.setPositiveButton(text, listener);
        return this;
    }

    public SafeAlertDialog setNegativeButton(int text, final DialogInterface.OnClickListener listener) {
        mBuilder.setNegativeButton(text, listener);
        return this;
    }

    public SafeAlertDialog setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        mBuilder.setNegativeButton(text, listener);
        return this;
    }

    public SafeAlertDialog setNeutralButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        mBuilder.setNeutralButton(text, listener);
        return this;
    }

    public SafeAlertDialog setMessage(String text) {
        mBuilder.setMessage(text);
        return this;
    }

    public SafeAlertDialog setMessage(int messageId) {
        mBuilder.setMessage(messageId);
        return this;
    }

    /**
     * On the first call it creates the dialog and calls itself once more, and that second call
     * takes the guarded branch. When the AppState check fails, or neither field is set, the call
     * returns without showing anything.
     */
    public void show() {
        if (mAlertDialog != null) {
            if (mActivity != null) {
                if (AppState.isRunning(mActivity))
                    mAlertDialog.show();
            } else if (mContext != null){
                if (AppState.isAppRunning(mContext))
                    mAlertDialog.show();
            }
        } else {
            create();
            show();
        }
    }

    /**
     * Calling it again replaces the dialog with a new one built from the builder's current
     * settings.
     */
    public SafeAlertDialog create() {
        mAlertDialog = mBuilder.create();
        return this;
    }

    public SafeAlertDialog setView(View view) {
        mBuilder.setView(view);
        return this;
    }

    public SafeAlertDialog setAdapter(final ListAdapter adapter, final DialogInterface.OnClickListener listener) {
        mBuilder.setAdapter(adapter, listener);
        return this;
    }

    public SafeAlertDialog setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
        mBuilder.setItems(items, listener);
        return this;
    }

    public SafeAlertDialog setIcon(int iconId) {
        mBuilder.setIcon(iconId);
        return this;
    }

    public SafeAlertDialog setCancelable(boolean cancelable) {
        mBuilder.setCancelable(cancelable);
        return this;
    }

    public AlertDialog getAlertDialog() {
        return mAlertDialog;
    }

    /**
     * Returns null until the dialog has been created.
     */
    public Button getButton(int whichButton) {
        if (mAlertDialog != null)
            return mAlertDialog.getButton(whichButton);
        return null;
    }

    public SafeAlertDialog setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        mBuilder.setOnCancelListener(onCancelListener);
        return this;
    }
}
