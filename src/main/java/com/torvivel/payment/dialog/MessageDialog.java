package com.torvivel.payment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A dialog with a message and one confirm button.
 */
public class MessageDialog extends Dialog {

    /**
     * Stays null until setListener is called; the confirm button works without one.
     */
    private OnConfirmListener listener;

    /**
     * @param context     Context.
     * @param themeResId  Style of the dialog.
     * @param content     Message to show.
     * @param confirmText Label of the confirm button.
     */
    public MessageDialog(Context context, int themeResId, String content, String confirmText) {
        super(context, themeResId);
        // The layout and its views are looked up by name in the host app's resources.
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        // Each lookup returns 0 if the host app lacks a resource with that name, so these names
        // must exist in every app using this dialog.
        setContentView(resources.getIdentifier("message_dialog", "layout", packageName));
        TextView message = findViewById(resources.getIdentifier("message", "id", packageName));
        message.setText(content);
        Button confirm = findViewById(resources.getIdentifier("confirm", "id", packageName));
        confirm.setText(confirmText);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm(MessageDialog.this);
                }
                // Runs after the listener, so the listener sees the dialog still showing; it runs
                // even when no listener is set.
                dismiss();
            }
        });
    }

    /**
     * Set the listener called when the confirm button is pressed.
     *
     * @param listener Listener.
     */
    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * Called when the confirm button is pressed.
     */
    public interface OnConfirmListener {

        /**
         * @param dialog The dialog whose button was pressed.
         */
        void onConfirm(Dialog dialog);
    }

}
