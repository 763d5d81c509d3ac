/*
 * A confirm/cancel dialog whose texts and icon are given as resource ids before it is shown;
 * onCreateDialog applies them when it inflates the layout. Each button calls the matching
 * OptionDialogCallback method, when a callback is set, and then dismisses the dialog.
 */
package tw.com.wellaria.lt20.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import tw.com.wellaria.lt20.R;

public class OptionDialog extends DialogFragment {
    private View dialog;
    private TextView titleText, messageText, noticeText, confirmText, cancelText;
    private ImageView iconImage;
    private View divider;
    private OptionDialogCallback callback;
    /**
     * A value of 0 means unset: updateText keeps the layout's own text, and for the icon it hides
     * the image.
     */
    private int title, message, notice, confirm, cancel, icon = 0;
    /**
     * Read only in onCreateDialog, so hideCancel must be called before the dialog is shown.
     */
    private boolean isHideCancel = false;

    public interface OptionDialogCallback {
        void onConfirm();

        void onCancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_option, null);
        titleText = dialog.findViewById(R.id.dialog_option_title);
        messageText = dialog.findViewById(R.id.dialog_option_message);
        noticeText = dialog.findViewById(R.id.dialog_option_notice);
        // The confirm handler is attached to the view with the negative id, and the cancel handler
        // to the one with the positive id.
        confirmText = dialog.findViewById(R.id.dialog_option_negative);
        cancelText = dialog.findViewById(R.id.dialog_option_positive);
        iconImage = dialog.findViewById(R.id.dialog_option_icon);
        divider = dialog.findViewById(R.id.dialog_option_divider);
        updateText();
        if (isHideCancel) {
            // Hiding the cancel button also hides the divider, which leaves confirm as the only
            // action.
            divider.setVisibility(View.GONE);
            cancelText.setVisibility(View.GONE);
        }
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onConfirm();
                dismiss();
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCancel();
                dismiss();
            }
        });
        builder.setView(dialog);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }



    public void setCallback(OptionDialogCallback callback) {
        this.callback = callback;
    }

    public void setTitle(int id) {
        title = id;
    }

    public void hideCancel() {
        isHideCancel = true;
    }

    public void setMessage(int id) {
        message = id;
    }

    public void setNotice(int id) {
        notice = id;
    }

    public void setConfirmText(int id) {
        confirm = id;
    }

    public void setCancelText(int id) {
        cancel = id;
    }

    public void setIcon(int id) {
        icon = id;
    }

    private void updateText() {
        if (title != 0) titleText.setText(title);
        if (message != 0) messageText.setText(message);
        if (notice != 0) noticeText.setText(notice);
        if (confirm != 0) confirmText.setText(confirm);
        if (cancel != 0) cancelText.setText(cancel);
        // The icon view is shown only when an icon id was given, so a dialog built without setIcon
        // shows no image.
        if (icon != 0) {
            iconImage.setImageResource(icon);
            iconImage.setVisibility(View.VISIBLE);
        } else {
            iconImage.setVisibility(View.GONE);
        }
    }
}
