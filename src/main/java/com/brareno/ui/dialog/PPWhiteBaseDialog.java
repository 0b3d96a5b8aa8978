/*
 * Base class for screens drawn in a white frame. onCreate runs the subclass's init, then sets
 * layoutId as the content view, puts a TitleView at the top of pp_base_layout, and inflates
 * getContentId() into pp_content. setTitle writes to that bar. showErrorDialog shows an API
 * error's own text, but a generic network message for anything else.
 */
package com.brareno.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.core.exception.ApiFailException;
import com.brareno.ui.R;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.internal.UIHelper;

/**
 * The white dialog screens: a title bar with a close button above the content of getContentId().
 */
public abstract class PPWhiteBaseDialog extends PPBaseActivity {

    /** The title bar. */
    public static class TitleView extends LinearLayout {
        private final TextView title;
        private final TextView close;

        public TitleView(Context context) {
            super(context);
            setGravity(Gravity.CENTER_VERTICAL);
            title = new TextView(context);
            title.setTextAppearance(context, android.R.style.TextAppearance_Large);
            // A zero width with weight 1 lets the title fill the space left of the close text.
            addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            close = new TextView(context);
            close.setText(R.string.pp_close);
            // These paddings are raw pixels, not density-scaled values.
            close.setPadding(24, 12, 24, 12);
            addView(close);
        }

        public void setTitle(String text) {
            title.setText(text);
        }

        public void setCloseImageClickListener(View.OnClickListener listener) {
            close.setOnClickListener(listener);
        }
    }

    /** The frame: pp_white_base_screen scrolls its body, pp_white_base_noscroll_screen does not. */
    protected int layoutId = R.layout.pp_white_base_screen;
    protected TitleView titleView;

    protected abstract int getContentId();

    /** Runs before the frame is laid out. */
    protected abstract void init();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        // layoutId is read only here, after init, so a subclass can switch frames inside init.
        setContentView(layoutId);
        titleView = new TitleView(this);
        ((ViewGroup) findViewById(R.id.pp_base_layout)).addView(titleView, 0);
        // Inflating with a parent attaches the content to pp_content at once.
        getLayoutInflater().inflate(getContentId(), (ViewGroup) findViewById(R.id.pp_content));
    }

    public void setTitle(String title) {
        // titleView exists only after onCreate has built the frame, so this must not be called
        // from init.
        titleView.setTitle(title);
    }

    protected void showErrorDialog(Throwable e) {
        // Only ApiFailException text is shown as is. Any other error shows pp_err_network.
        UIHelper.showAlertDialog(this, e instanceof ApiFailException ? e.getMessage() : getString(R.string.pp_err_network));
    }
}
