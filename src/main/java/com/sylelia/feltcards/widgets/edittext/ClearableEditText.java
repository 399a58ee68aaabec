/*
 * Edit text that shows a clear icon at its right edge while focused and empties the text when the
 * icon is tapped. It registers itself as its own touch and focus listener. The overridden setters
 * store outside listeners, which are called after its own handling rather than replacing it.
 * Releasing Back before the keyboard handles it clears focus, which hides the icon.
 */
package com.sylelia.feltcards.widgets.edittext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.sylelia.feltcards.widgets.AppEditText;

public class ClearableEditText extends AppEditText implements View.OnTouchListener, View.OnFocusChangeListener {

    /**
     * Right compound drawable from XML, or the system presence_offline drawable when none is set.
     */
    private Drawable clearIcon;
    private OnTouchListener onTouchListener;
    private OnFocusChangeListener onFocusChangeListener;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void setOnTouchListener(OnTouchListener t) {
        // Kept aside instead of passed to super, so this view stays the registered listener.
        onTouchListener = t;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener f) {
        onFocusChangeListener = f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getCompoundDrawables()[2] != null) {
            // Hit zone is an icon-wide strip inside the right padding: with width 300, padding 10
            // and a 40px icon, x above 250 counts.
            boolean tappedX = event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth());
            if (tappedX) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                }
                // Every event in the strip, including ACTION_DOWN, is consumed and never reaches
                // the outside listener; only ACTION_UP clears the text.
                return true;
            }
        }

        if (onTouchListener != null) {
            return onTouchListener.onTouch(v, event);
        } else {
            return false;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        setClearIconVisible();
        if (onFocusChangeListener != null) {
            onFocusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    private void init() {
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = ContextCompat.getDrawable(getContext(), android.R.drawable.presence_offline);
        }
        // setCompoundDrawables draws nothing without bounds, so intrinsic bounds are set here.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible();

        // Calls super because the overridden setters would only store this as the outside
        // listener.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
    }

    protected void setClearIconVisible() {
        // When unfocused the right slot is emptied, so onTouch's null check lets taps in that
        // strip pass through.
        Drawable dr = isFocused() ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], dr, getCompoundDrawables()[3]);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            clearFocus();
        }
        // The Back event still goes to super, so normal keyboard dismissal continues.
        return super.onKeyPreIme(keyCode, event);
    }
}
