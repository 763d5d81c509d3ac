/*
 * Shows a confirm/cancel dialog whose texts and icon are given as resource ids. Setters only store
 * the ids; onCreateDialog inflates the layout and updateText copies them in, so they must be
 * called before show. An id of 0 leaves the layout's own text in place and, for the icon, hides
 * the image. Each button calls its matching callback method when a callback is set and then
 * dismisses the dialog.
 */
package tw.com.wellaria.lt10.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import tw.com.wellaria.lt10.R;

public class OptionDialog extends DialogFragment {

    private OptionDialogCallback callback;

    private View dialog;

    private TextView titleText;
    private TextView messageText;
    private TextView noticeText;

    private TextView confirmText;
    private TextView cancelText;

    private ImageView iconImage;
    private View divider;

    /**
     * 0 means no icon, which hides the image view.
     */
    private int icon = 0;
    private int title;
    private int message;
    private int notice;

    private int confirm;
    private int cancel;

    /**
     * Set by hideCancel before show so only the confirm button remains.
     */
    private boolean isHideCancel = false;

    public OptionDialog() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_option, null);

        titleText = dialog.findViewById(R.id.dialog_option_title);
        messageText = dialog.findViewById(R.id.dialog_option_message);
        noticeText = dialog.findViewById(R.id.dialog_option_notice);

        confirmText = dialog.findViewById(R.id.dialog_option_negative);
        cancelText = dialog.findViewById(R.id.dialog_option_positive);

        iconImage = dialog.findViewById(R.id.dialog_option_icon);
        divider = dialog.findViewById(R.id.dialog_option_divider);

        updateText();

        if (isHideCancel) {
            // The divider goes too so no stray line is left beside the single button.
            divider.setVisibility(View.GONE);
            cancelText.setVisibility(View.GONE);
        }

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) callback.onConfirm();
                dismiss();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        // A transparent window lets only the inflated layout's own background show.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setCallback(OptionDialogCallback callback) {
        this.callback = callback;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public void hideCancel() {
        isHideCancel = true;
    }

    public void setMessage(int message) {
        this.message = message;
    }

    public void setNotice(int notice) {
        this.notice = notice;
    }

    public void setConfirmText(int text) {
        confirm = text;
    }

    public void setCancelText(int text) {
        cancel = text;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    private void updateText() {
        // Each zero check keeps the layout's default text for fields the caller never set.
        if (title != 0) titleText.setText(title);
        if (message != 0) messageText.setText(message);
        if (notice != 0) noticeText.setText(notice);

        if (confirm != 0) confirmText.setText(confirm);
        if (cancel != 0) cancelText.setText(cancel);

        // The image is made visible explicitly, so a layout that starts it hidden still shows the
        // icon.
        if (icon != 0) {
            iconImage.setImageResource(icon);
            iconImage.setVisibility(View.VISIBLE);
        } else {
            iconImage.setVisibility(View.GONE);
        }
    }
    public interface OptionDialogCallback {
        void onConfirm();
        void onCancel();
    }
}
