package com.vellerio.ips.ui.verifier.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The warning screen's row of two buttons: the negative one on the left, the positive one on the
 * right. Each tap is handed to the ClickListener.
 */
public class ButtonBar extends LinearLayout {

    private final Button mNegativeButton;
    private final Button mPositiveButton;
    private ClickListener mClickListener;

    public ButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Children of a horizontal layout are placed in the order added, which keeps the negative
        // button on the left.
        mNegativeButton = addButton(context, android.R.string.cancel);
        mPositiveButton = addButton(context, android.R.string.ok);
        mNegativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before setClickListener, or after it is given null, does nothing.
                if (mClickListener != null) {
                    mClickListener.onNegativeButtonClick();
                }
            }
        });
        mPositiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onPositiveButtonClick();
                }
            }
        });
    }

    private Button addButton(Context context, int titleResId) {
        Button button = new Button(context);
        button.setText(titleResId);
        // Width 0 with weight 1 splits the row evenly between the visible buttons, whatever their
        // titles.
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    public void setClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void setNegativeButtonTitle(int titleResId) {
        mNegativeButton.setText(titleResId);
    }

    public void setPositiveButtonTitle(int titleResId) {
        mPositiveButton.setText(titleResId);
    }

    public void setNegativeButtonEnabled(boolean enabled) {
        mNegativeButton.setEnabled(enabled);
    }

    public void setPositiveButtonEnabled(boolean enabled) {
        mPositiveButton.setEnabled(enabled);
    }

    public void setNegativeButtonVisible(boolean visible) {
        // GONE rather than INVISIBLE frees the space, so the positive button then takes the whole
        // row.
        mNegativeButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public interface ClickListener {
        void onNegativeButtonClick();

        void onPositiveButtonClick();
    }
}
