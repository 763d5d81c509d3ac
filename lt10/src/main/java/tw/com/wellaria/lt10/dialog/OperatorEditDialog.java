/*
 * Shows a single-field input dialog that filters typed characters and validates the entry before
 * passing it to EditDialogCallback.onEnter. Callers set title, default, bounds, operator, base and
 * length through setters or the static factories before show, because onCreateDialog copies that
 * state into the views once. Each edit passes through onTextChanged, which deletes characters
 * matched by the filter regex. Confirm runs checkValue, which uppercases text and bounds, checks
 * length, then compares against min and max with the IOperator, as strings in hex mode or as
 * parsed longs otherwise. A failed check shows a toast and keeps the dialog open.
 */
package tw.com.wellaria.lt10.dialog;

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

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.com.wellaria.lt10.R;
import tw.com.wellaria.lt10.operator.Between;
import tw.com.wellaria.lt10.operator.IOperator;
import tw.com.wellaria.lt10.operator.Less;
import tw.com.wellaria.lt10.operator.LessEqual;
import tw.com.wellaria.lt10.operator.More;
import tw.com.wellaria.lt10.operator.MoreEqual;

public class OperatorEditDialog extends DialogFragment implements TextWatcher {

    private final String TAG = getClass().getSimpleName();
    /**
     * Special minLength value: with it checkLength asks only for an even text length and ignores
     * maxLength, so setLength(LENGTH_CONDITION_MOD_2, 0) accepts "ABCD" and rejects "ABC".
     */
    public static final int LENGTH_CONDITION_MOD_2 = 2000;

    private View dialog;
    private TextView titleText;
    private TextView messageText;
    private EditText editText;

    private String title;

    private EditDialogCallback callback;
    private Base base = Base.DECIMAL;
    /**
     * Default range operator; with it the message reads min, "~", then max.
     */
    private IOperator operator = new Between();

    private String defaultValue = "";
    private String min = "";
    private String max = "";
    private String message = null;
    /**
     * Regex of characters to delete on each edit; the default keeps digits only.
     */
    private String filter = "[^0-9]";

    /**
     * -1 means unset; when both lengths are negative checkLength accepts any length.
     */
    private int maxLength = -1;
    private int minLength = -1;

    @NonNull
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

        // HEX and NONE switch the keyboard to plain text; DECIMAL keeps the input type the layout
        // declares.
        if (base != Base.DECIMAL) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    private void updateText() {
        titleText.setText(title);

        // setOperator both stores the operator and returns its symbol; here it re-stores the same
        // operator just to get the symbol.
        String operatorText = setOperator(operator);

        if (message == null) {
            // An operator with no symbol leaves the message blank; otherwise min 0, max 100 with
            // Between reads "0 ~ 100".
            if (TextUtils.isEmpty(operatorText)) messageText.setText("");
            else messageText.setText(min + " " + operatorText + " " + max);

        } else {
            messageText.setText(message);
        }

        editText.setText(defaultValue);

        // Only maxLength becomes an input filter; minLength is enforced at confirm time by
        // checkLength.
        if (maxLength > 0) editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        String src = editText.getText().toString();

        Pattern p = Pattern.compile(filter);
        Matcher m = p.matcher(src);
        // With the default filter, "12a 3" becomes "123".
        String dst = m.replaceAll("").trim();

        if (!TextUtils.equals(src, dst)) {
            // setText re-enters this method, but the second pass finds nothing to strip, so it
            // stops; the cursor is moved to the end because setText resets it.
            editText.setText(dst);
            editText.setSelection(dst.length());
        }
    }

    @Override
    public void afterTextChanged(Editable editable) { }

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

        // Hex mode uses max's length for both length limits, so max must be set before setBase; a
        // max of "FFFF" then requires exactly 4 characters.
        if (isHex()) {
            filter = "[^a-fA-F0-9]";
            setLength(max.length(), max.length());
        }
    }

    public void setDefault(int value) {
        this.defaultValue = String.valueOf(value);
    }

    public void setDefault(String value) {
        this.defaultValue = value;
    }

    public void setMin(int min) {
        // Negative values are ignored, leaving the bound empty, which checkValue(long) turns into
        // -1.
        if (min >= 0) this.min = String.valueOf(min);
    }

    public void setMin(String min) {
        this.min = min;
    }

    public void setMax(int max) {
        if (max >= 0) this.max = String.valueOf(max);
    }

    public void setMax(String max) {
        this.max = max;
    }

    public String setOperator(IOperator operator) {
        this.operator = operator;

        // The first matching operator type wins; any other type returns null, which updateText
        // shows as a blank message.
        if (operator instanceof Between) return "~";
        else if (operator instanceof Less) return "<";
        else if (operator instanceof More) return ">";
        else if (operator instanceof LessEqual) return "\u2264";
        else if (operator instanceof MoreEqual) return "\u2265";
        else return null;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setLength(int min, int max) {
        minLength = min;
        maxLength = max;
    }

    private void checkValue(String text) {

        if (min != null) {
            min = min.toUpperCase();
        }

        if (max != null) {
            max = max.toUpperCase();
        }

        // Uppercasing text and bounds makes hex comparisons ignore letter case, so "ab" and "AB"
        // compare alike.
        text = text.toUpperCase();

        if (!checkLength(text)) {
            showWrongLengthToast();
            return;
        }

        // Without an operator, any text passing the length check is accepted without being parsed.
        if (operator == null) {
            if (callback != null) {
                callback.onEnter(text);
            }

            dismiss();
            return;
        }

        boolean isWithinRange;
        if (isHex()) {
            // Hex text is compared as strings by the operator; other bases are parsed as decimal
            // longs first.
            isWithinRange = operator.check(min, max, text);
        } else {
            try {
                // For example "150" with min "0" and max "100" leads to operator.check(0, 100,
                // 150).
                long value = Long.parseLong(text, 10);
                isWithinRange = checkValue(value);
            } catch (NumberFormatException e) {
                // empty or non-numeric input is treated as out of range
                isWithinRange = false;
            }
        }

        if (isWithinRange) {
            if (callback != null) callback.onEnter(text);
            dismiss();

        } else {
            showErrorToast();
        }
    }

    private boolean checkLength(String text) {
        boolean isValid = false;

        Log.v(TAG, "checkLength " + minLength + " ~ " + maxLength);
        if (minLength < 0 && maxLength < 0) {
            isValid = true;

        } else {
            if (minLength == LENGTH_CONDITION_MOD_2) {
                if (text.length() % 2 == 0) isValid = true;

            } else {
                if (text.length() >= minLength && text.length() <= maxLength) isValid = true;
            }
        }

        return isValid;
    }

    private boolean checkValue(long value) {
        // An empty bound becomes -1; a bound that is not decimal throws NumberFormatException,
        // which the caller's catch turns into a rejection.
        long min = (TextUtils.isEmpty(this.min)) ? -1 : Long.parseLong(this.min, 10);
        long max = (TextUtils.isEmpty(this.max)) ? -1 : Long.parseLong(this.max, 10);

        return operator.check(min, max, value);
    }

    private boolean isHex() {
        return base == Base.HEX;
    }

    private void showErrorToast() {
        Toast toast = Toast.makeText(getContext(), R.string.dialog_invalid, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void showWrongLengthToast() {
        Toast toast = Toast.makeText(getContext(), R.string.dialog_length, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Builds and shows in one step under the tag "OperatorEditDialog"; the createEditDialog
     * variants return an unshown dialog so the caller can still set length, base or operator.
     */
    public static void ShowDialog(FragmentManager fragmentManager, String title, int defaultValue, int min, int max, EditDialogCallback callback) {
        OperatorEditDialog dialog = new OperatorEditDialog();
        dialog.setTitle(title);
        dialog.setMin(min);
        dialog.setMax(max);
        dialog.setDefault(defaultValue);
        dialog.setCallback(callback);
        dialog.show(fragmentManager, "OperatorEditDialog");
    }

    public static OperatorEditDialog createEditDialog(String title, String defaultValue, String min, String max, EditDialogCallback callback) {
        OperatorEditDialog dialog = new OperatorEditDialog();
        dialog.setTitle(title);
        dialog.setMin(min);
        dialog.setMax(max);
        dialog.setDefault(defaultValue);
        dialog.setCallback(callback);
        return dialog;
    }

    /**
     * Bounds stay empty here, so a decimal check passes -1 for both to the operator.
     */
    public static OperatorEditDialog createEditDialog(String title, String defaultValue, EditDialogCallback callback) {
        OperatorEditDialog dialog = new OperatorEditDialog();
        dialog.setTitle(title);
        dialog.setDefault(defaultValue);
        dialog.setCallback(callback);
        return dialog;
    }

    public static OperatorEditDialog createEditDialog(String title, int defaultValue, int min, int max, EditDialogCallback callback) {
        OperatorEditDialog dialog = new OperatorEditDialog();
        dialog.setTitle(title);
        dialog.setMin(min);
        dialog.setMax(max);
        dialog.setDefault(defaultValue);
        dialog.setCallback(callback);
        return dialog;
    }

    public interface EditDialogCallback {
        void onEnter(String text);
    }

    /**
     * NONE keeps the digit filter and decimal parsing but gets a plain text keyboard in onStart.
     */
    public enum Base {
        HEX,
        DECIMAL,
        NONE,
    }
}
