/*
 * Builds a password prompt from the dialog_password layout. When the host activity's remember flag
 * is set, the field is prefilled with its stored password. A text watcher copies the input into
 * the public password field and greys out confirm for lengths 1 to 7. The eye icon toggles
 * masking, and confirm and cancel report through the callback. Confirm leaves the dialog open and
 * hides the error line, so the caller decides whether to dismiss it or call pwErrorMsg.
 */
package tw.com.wellaria.lt10.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import tw.com.wellaria.lt10.MainActivity;
import tw.com.wellaria.lt10.R;

public class PasswordDialog extends DialogFragment {

    /**
     * Last text read from the input; it is updated on every keystroke and again on confirm, and
     * stays empty until then.
     */
    public String password = "";
    private TextView passwordText, messageText, confirmText,cancelText;
    private CheckBox rememberPwCheckBox;
    private OptionDialogCallback callback;
    private View dialog;
    /**
     * True while the next eye tap should reveal the text; it starts true, matching the eye_disable
     * icon set in onCreateDialog.
     */
    private boolean hide = true;
    private ImageView eye;


    /**
     * onConfirm receives the typed text and the remember checkbox state; onCancel runs just before
     * the dialog dismisses itself.
     */
    public interface OptionDialogCallback {
        void onConfirm(String password, boolean check);

        void onCancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with no parent because the AlertDialog hosts it through setView.
        dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_password, null);
        passwordText = dialog.findViewById(R.id.dialog_password_enter);
        messageText = dialog.findViewById(R.id.dialog_password_error_message);
        confirmText = dialog.findViewById(R.id.dialog_edit_confirm);
        cancelText = dialog.findViewById(R.id.dialog_edit_cancel);
        rememberPwCheckBox = dialog.findViewById(R.id.checkBox);
        // These casts require the host activity to be MainActivity; otherwise a ClassCastException
        // ends dialog creation.
        rememberPwCheckBox.setChecked(((MainActivity)getActivity()).rememberPw);
        if (rememberPwCheckBox.isChecked()) {
            passwordText.setText(((MainActivity)getActivity()).password);
        }

        passwordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                password = passwordText.getText().toString();
                // Only lengths 1 to 7 disable confirm: "abc" (3) greys it out, while an empty
                // field or "abcdefgh" (8) enables it, so an empty password can still be confirmed.
                if (s.length() < 8 && s.length() > 0) {
                    confirmText.setEnabled(false);
                    confirmText.setTextColor(Color.GRAY);
                } else {
                    confirmText.setEnabled(true);
                    confirmText.setTextColor(Color.BLACK);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        eye=dialog.findViewById(R.id.eye);
        eye.setImageResource(R.drawable.eye_disable);
        eye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.eye) {
                    // Each tap flips between the plain and the masked transformation and swaps the
                    // icon to match.
                    if (hide == true) {
                        eye.setImageResource(R.drawable.eye_enable);
                        HideReturnsTransformationMethod entry = HideReturnsTransformationMethod.getInstance();
                        passwordText.setTransformationMethod(entry);
                        hide = false;
                    } else {
                        eye.setImageResource(R.drawable.eye_disable);
                        PasswordTransformationMethod entry = PasswordTransformationMethod.getInstance();
                        passwordText.setTransformationMethod(entry);
                        hide = true;
                    }
                }
            }
        });
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                        password = passwordText.getText().toString();
                        callback.onConfirm(password,rememberPwCheckBox.isChecked());
                }
                // The error line is hidden after every confirm, even with no callback, so a later
                // pwErrorMsg call shows it again for the new attempt.
                messageText.setVisibility(View.INVISIBLE);
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onCancel();
                }
                // Cancel always dismisses, whether or not a callback was set.
                dismiss();
            }
        });
        builder.setView(dialog);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart because the window exists only once the dialog has been created; the
        // transparent background lets the layout's own background show.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setCallback(OptionDialogCallback callback) {
        this.callback = callback;
    }


    /**
     * Shows the error line; onCreateDialog must have run first, since messageText is assigned
     * there.
     */
    public void pwErrorMsg (){
        messageText.setVisibility(View.VISIBLE);
    }


}
