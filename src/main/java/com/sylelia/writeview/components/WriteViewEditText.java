/*
 * EditText for typed text on the writing screen that yields touches to the pen. While the toolkit
 * bar's pen flag is set, onTouchEvent returns false so the touch is not consumed. Otherwise a
 * gesture detector takes every event and forwards only single taps and long presses to normal
 * EditText handling, so scrolls and flings never reach it. Releasing the back key before the IME
 * ends typing through the toolkit bar. Suggestions are turned off.
 */
package com.sylelia.writeview.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.sylelia.writeview.ui.writing.WriteViewActivity;

public class WriteViewEditText extends EditText {

    private Context mContext;
    private GestureDetector gestures;
    private WriteViewEditText currentView;

    public WriteViewEditText(Context context) {
        super(context);
        init(context);
    }

    public WriteViewEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WriteViewEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        gestures = new GestureDetector(mContext, new Gestures());
        currentView = this;
    }

    @Override
    public boolean isSuggestionsEnabled() {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The context is cast to WriteViewActivity, so this view needs that activity as its
        // context, or a ClassCastException is thrown.
        boolean toolState = ((WriteViewActivity) mContext).getToolkitBar().isPenSelected;
        if (!toolState) {
            gestures.onTouchEvent(event);
            // Returns true even for gestures the detector ignores, so the whole touch stream stays
            // with this view.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                ((WriteViewActivity) mContext).getToolkitBar().typingDone();
            }
        }
        return false;
    }

    /**
     * Lets the inner gesture class reach the EditText's own touch handling.
     */
    private void calledSuperEvent(MotionEvent event) {
        super.onTouchEvent(event);
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Returning false here and in onScroll means flings and scrolls are not passed to the
            // EditText.
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Only the up event of the tap reaches the EditText's own handling.
            calledSuperEvent(e);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            calledSuperEvent(e);
        }
    }
}
