/*
 * Keeps an EditText holding a parsable amount with at most two decimals. After each edit it puts 0
 * before a leading dot, cuts digits past the second decimal, and drops one leading zero before a
 * digit. It writes back only when the text changed. Writing back fires this method again, and that
 * second pass ends the cycle once nothing more changes.
 */
package com.belbelor.emicaone.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class MoneyTextWatcher implements TextWatcher {
    private EditText editText;

    public MoneyTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        // ".5" becomes "0.5".
        String money = text.startsWith(".") ? "0" + text : text;
        int dot = money.indexOf('.');
        // "12.345" has its dot at 2 and length 6, which is over 5, so it is cut to "12.34".
        if (dot >= 0 && money.length() > dot + 3) {
            money = money.substring(0, dot + 3);
        }
        // "05" becomes "5", while "0.05" is kept because its second character is the dot. Only one
        // zero goes per pass, so "005" first becomes "05", and the re-triggered pass turns it into
        // "5".
        if (money.length() > 1 && money.startsWith("0") && money.charAt(1) != '.') {
            money = money.substring(1);
        }
        // Without this check, setText would re-enter the watcher forever.
        if (!money.equals(text)) {
            editText.setText(money);
            // setText resets the cursor, so it is moved back to the end.
            editText.setSelection(money.length());
        }
    }
}
