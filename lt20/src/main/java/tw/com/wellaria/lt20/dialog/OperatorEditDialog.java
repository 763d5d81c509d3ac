/*
 * A DialogFragment for entering one decimal or hex value, which is checked against a min/max pair
 * with an IOperator before it is handed to EditDialogCallback.onEnter. Callers configure it
 * through setters or the static factories before showing it; onCreateDialog then copies the title,
 * message, default text and length cap into the views. While the user types, onTextChanged strips
 * every character matched by the filter pattern. On confirm, checkValue uppercases the text,
 * checks its length and then checks it against the range. Success calls onEnter and dismisses the
 * dialog; failure shows a toast and keeps the dialog open.
 */
package tw.com.wellaria.lt20.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.com.wellaria.lt20.R;
import tw.com.wellaria.lt20.operator.Between;
import tw.com.wellaria.lt20.operator.IOperator;
import tw.com.wellaria.lt20.operator.Less;
import tw.com.wellaria.lt20.operator.LessEqual;
import tw.com.wellaria.lt20.operator.More;
import tw.com.wellaria.lt20.operator.MoreEqual;

public class OperatorEditDialog extends DialogFragment implements  TextWatcher {

    /**
     * When passed as minLength, this makes checkLength demand only an even length and ignore
     * maxLength.
     */
    public static final int LENGTH_CONDITION_MOD_2=2000;
    private final String    TAG           = getClass().getSimpleName();

    public enum Base {
        HEX,
        DECIMAL,
        NONE
    }

    public interface EditDialogCallback {
        void onEnter(String value);
    }

    private View dialog;
    private TextView        titleText, messageText;
    private EditDialogCallback  callback;
    private Base            base       = Base.DECIMAL;
    /**
     * Between is the default. A null operator accepts any value that passes the length check.
     */
    private IOperator       operator   = new Between();
    private EditText        editText;
    private String          defaultValue = "", min = "", max = "", title, message = null;
    /**
     * Regex of characters to remove from the input; the default removes everything except decimal
     * digits.
     */
    private String          filter     = "[^0-9]";
    /**
     * -1 means no limit; checkLength skips length checks entirely only when both values are
     * negative.
     */
    private int             maxLength  = -1, minLength = -1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit, null);
        titleText = dialog.findViewById(R.id.dialog_edit_title);
        messageText = dialog.findViewById(R.id.dialog_edit_message);
        editText = dialog.findViewById(R.id.dialog_edit_enter);
        updateText();
        dialog.findViewById(R.id.dialog_edit_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkValue(editText.getText().toString());
            }
        });
        // Removing the watcher first keeps it registered only once if the dialog is created again
        // for the same fragment.
        editText.removeTextChangedListener(this);
        editText.addTextChangedListener(this);
        dialog.findViewById(R.id.dialog_edit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        // Non-decimal bases switch the field to plain text input so letters can be typed; the
        // filter still decides which characters are kept.
        if (base != Base.DECIMAL) editText.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    private void updateText() {
        titleText.setText(title);
        // setOperator reassigns the same operator and is used here only for its symbol. An unknown
        // operator type yields null, which leaves the message empty.
        String operatorString = setOperator(operator);
        // With no explicit message, the range is shown from the bounds; for Between with min 10
        // and max 200 it reads "10 ~ 200".
        if (message == null) {
            if (TextUtils.isEmpty(operatorString))
                messageText.setText("");
            else
                messageText.setText(min + " " + operatorString + " " + max);
        } else {
            messageText.setText(message);
        }
        editText.setText(defaultValue);
        // Only maxLength limits typing; minLength is enforced later, in checkLength. With
        // LENGTH_CONDITION_MOD_2 as minLength, maxLength still limits typing here.
        if (maxLength > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String value = editText.getText().toString();
        Pattern pattern = Pattern.compile(filter);
        Matcher matcher = pattern.matcher(value);
        String result = matcher.replaceAll("").trim();
        if (!TextUtils.equals(value, result)) {// keep the cursor at the end after stripping filtered characters
            // setText calls this watcher again, but the second pass finds nothing to strip, so the
            // loop ends. For example, "12a3" becomes "123" under the default filter.
            editText.setText(result);
            editText.setSelection(result.length());
        }
    }

    public void setCallback(EditDialogCallback callback) {
        this.callback = callback;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setBase(Base base) {
        this.base = base;
        if (isHex()) {
            filter = "[^a-fA-F0-9]";
            // Hex input must be exactly as long as max, so max "FFFF" requires four characters.
            // setMax must therefore be called before setBase for this limit to take effect.
            setLength(max.length(), max.length());
        }
    }

    public void setDefault(int value) {
        defaultValue = String.valueOf(value);
    }

    public void setDefault(String value) {
        defaultValue = value;
    }

    public void setMin(int value) {
        // A negative bound is ignored and the string stays empty, so checkValue(long) treats that
        // bound as -1.
        if (value >= 0) min = String.valueOf(value);
    }

    public void setMin(String value) {
        min = value;
    }

    public void setMax(int value) {
        if (value >= 0) max = String.valueOf(value);
    }

    public void setMax(String value) {
        max = value;
    }

    public String setOperator(IOperator opt) {
        operator = opt;
        if (opt instanceof Between) return "~";
        if (opt instanceof Less) return "<";
        if (opt instanceof More) return ">";
        if (opt instanceof LessEqual) return "≤";
        if (opt instanceof MoreEqual) return "≥";
        return null;
    }

    public void setFilter(String value) {
        filter = value;
    }

    public void setLength(int minLength, int maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    private void checkValue(String value) {
        // The bounds and the input are uppercased so that hex strings compare in one letter case;
        // this changes the fields themselves.
        if (min != null) min = min.toUpperCase();
        if (max != null) max = max.toUpperCase();
        value = value.toUpperCase();
        if (!checkLength(value)) {
            showWrongLengthToast();
            return;
        }
        if (operator == null) {
            if (callback != null) callback.onEnter(value);
            dismiss();
            return;
        }
        boolean result;
        // The operator compares hex values as strings and decimal values as parsed longs.
        if (isHex())
            result = operator.check(min, max, value);
        else {
            try {
                // A NumberFormatException from the input, or from a non-decimal min or max inside
                // checkValue(long), lands in this catch and counts as an invalid value.
                result = checkValue(Long.parseLong(value, 10));
            } catch (NumberFormatException e) {
                result = false;
            }
        }
        if (result) {
            if (callback != null) callback.onEnter(value);
            dismiss();
        } else
            showErrorToast();
    }

    private boolean checkLength(String value) {
        Log.v(TAG,"checkLength "+minLength+" ~ "+maxLength);
        if(minLength<0&&maxLength<0)return true;
        if(this.minLength==LENGTH_CONDITION_MOD_2){
            // For example, "ABCD" passes and "ABC" fails, whatever maxLength is.
            return (value.length()%2==0);
        }

        // Both ends are inclusive: with setLength(4, 6), "12345" passes and "123" fails. If only
        // minLength is -1, the lower test always holds and only maxLength applies.
        return value.length() >= minLength && value.length() <= maxLength;
    }



    private boolean checkValue(long value) {
        // An empty bound becomes -1 and is passed to the operator as -1.
        long minValue = TextUtils.isEmpty(min) ? -1 : Long.parseLong(min, 10);
        long maxValue = TextUtils.isEmpty(max) ? -1 : Long.parseLong(max, 10);
        return operator.check(minValue, maxValue, value);
    }

    private boolean isHex() {
        return base == Base.HEX;
    }

    private void showErrorToast() {
        Toast t = Toast.makeText(getContext(), R.string.dialog_invalid, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    private void showWrongLengthToast() {
        Toast t = Toast.makeText(getContext(), R.string.dialog_length, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    /**
     * Builds the dialog with integer bounds and shows it at once. The createEditDialog variants
     * return it unshown, so callers can adjust it, for example with setLength, before calling
     * show.
     */
    public static void ShowDialog(FragmentManager fm, String title, int default_, int min, int max, EditDialogCallback callback) {
        OperatorEditDialog dialog = new OperatorEditDialog();
        dialog.setTitle(title);
        dialog.setMin(min);
        dialog.setMax(max);
        dialog.setDefault(default_);
        dialog.setCallback(callback);
        dialog.show(fm, "OperatorEditDialog");
    }

    public static OperatorEditDialog createEditDialog(String title, String default_, String min, String max, EditDialogCallback callback) {
        OperatorEditDialog dialog = new OperatorEditDialog();
        dialog.setTitle(title);
        // String bounds skip the negative check of the int setters and are stored as given.
        dialog.setMin(min);
        dialog.setMax(max);
        dialog.setDefault(default_);
        dialog.setCallback(callback);
        return dialog;
    }

    /**
     * No bounds are set, so min and max stay empty and the default message holds only the operator
     * symbol.
     */
    public static OperatorEditDialog createEditDialog(String title, String default_, EditDialogCallback callback) {
        OperatorEditDialog dialog = new OperatorEditDialog();
        dialog.setTitle(title);
        dialog.setDefault(default_);
        dialog.setCallback(callback);
        return dialog;
    }

    public static OperatorEditDialog createEditDialog(String title, int default_, int min, int max, EditDialogCallback callback) {
        OperatorEditDialog dialog = new OperatorEditDialog();
        dialog.setTitle(title);
        dialog.setMin(min);
        dialog.setMax(max);
        dialog.setDefault(default_);
        dialog.setCallback(callback);
        return dialog;
    }
}
