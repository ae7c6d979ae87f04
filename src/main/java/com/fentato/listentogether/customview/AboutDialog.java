package com.fentato.listentogether.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fentato.listentogether.R;
import com.utils.SystemFacade;

/**
 * Shows the about screen through one static instance that all callers share.
 */
public class AboutDialog extends Dialog{
    
    /**
     * Built on the first showDialog call and kept after that. Later calls from the same activity
     * reuse it; a call from another activity builds it again for that one.
     */
    private static AboutDialog mDialog = null;

    public AboutDialog(Context context, int theme) {
        super(context, theme);
    }

    public AboutDialog(Context context) {
        super(context);
    }

    /**
     * Only hides the dialog. The instance stays, so the next showDialog shows it again without
     * rebuilding it.
     */
    public static void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public static void showDialog(Context context) {
        // The version label is filled only here, when the instance is built.
        if (mDialog == null || mDialog.getOwnerActivity() != context) {
            mDialog = new AboutDialog(context, R.style.CustomDialog);
            if (context instanceof Activity) {
                mDialog.setOwnerActivity((Activity) context);
            }
            mDialog.setContentView(R.layout.about_dialog);
            Window window = mDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER;
            
            TextView versionText = (TextView) mDialog.findViewById(R.id.version_text);
            String verName = SystemFacade.getVerName(context);
            StringBuilder sb = new StringBuilder();
            // A version name of "1.2" is shown as "V1.2".
            sb.append("V").append(verName);
            versionText.setText(sb.toString());
        }
        mDialog.show();
    }
}
