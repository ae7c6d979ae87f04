/*
 * Builds a centered, themed dialog from one layout, fills in its title and message, and picks one
 * of three button bars: none, two buttons or one button. The factory only configures the dialog,
 * so the caller gets it unshown and must call show. Button clicks reach only the listeners passed
 * in, so any dismissing is up to those listeners.
 */
package com.fentato.listentogether.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fentato.listentogether.R;

public class CustomDialog extends Dialog {
    
    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * Values for btnStyle in createDialog. Any other value leaves the button bars as the layout
     * defines them.
     */
    public static final int NULL_BTN_STYLE = 0;
    public static final int DOUBLE_BTN_STYLE = 1;
    public static final int SINGLE_BTN_STYLE = 2;

    public static CustomDialog createDialog(Context context, String title,
            String message, int btnStyle, View.OnClickListener okListener,
            View.OnClickListener cancelListener) {
        CustomDialog dialog = new CustomDialog(context, R.style.CustomDialog);
        dialog.setContentView(R.layout.custom_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        ViewGroup bottomBtns = (ViewGroup) dialog.findViewById(R.id.bottom_btns);
        ViewGroup doubleBtns = (ViewGroup) dialog.findViewById(R.id.double_btns);
        ViewGroup singleBtns = (ViewGroup) dialog.findViewById(R.id.single_btns);
        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);
        Button yesBtn = (Button) dialog.findViewById(R.id.yes_btn);
        
        // The ok listener goes on both the confirm button of the two-button bar and the button of
        // the single-button bar, so either style runs the same action. With a null listener no
        // click handler is set on these buttons.
        if (okListener != null) {
            okBtn.setOnClickListener(okListener);
            yesBtn.setOnClickListener(okListener);
        }
        if (cancelListener != null) {
            cancelBtn.setOnClickListener(cancelListener);
        }
        if (btnStyle == DOUBLE_BTN_STYLE) {
            bottomBtns.setVisibility(View.VISIBLE);
            doubleBtns.setVisibility(View.VISIBLE);
            singleBtns.setVisibility(View.GONE);
        } else if (btnStyle == SINGLE_BTN_STYLE) {
            bottomBtns.setVisibility(View.VISIBLE);
            doubleBtns.setVisibility(View.GONE);
            singleBtns.setVisibility(View.VISIBLE);
        } else if (btnStyle == NULL_BTN_STYLE) {
            // Only the outer bar is hidden here. The inner bars keep their layout visibility,
            // which does not show because their parent is gone.
            bottomBtns.setVisibility(View.GONE);
        }

        TextView titleText = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView messageText = (TextView) dialog.findViewById(R.id.dialog_message);
        // A null title removes the title view from the layout. A null message keeps whatever text
        // the layout holds.
        if (title == null) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setText(title);
        }
        if (message != null) {
            messageText.setText(message);
        }
        return dialog;
    }
}
