/*
 * Presents a popup of share targets and acts on the one tapped. Each social item opens
 * SocialShareContentActivity with a title and a share link that SocialShareConfig builds from
 * string resources. The email item opens a mail chooser through sendEmail instead. After handling
 * a tap, the popup closes itself if it is still showing, and it is shown and closed through the
 * same anchor-based calls as a plain PopupWindow.
 */
package com.fentato.listentogether.customview;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.fentato.listentogether.R;
import com.fentato.socialshare.SocialShareConfig;
import com.fentato.socialshare.SocialShareContentActivity;
import com.utils.SystemFacade;

public class SocialShareMenu implements View.OnClickListener {
    
    private Context mContext;
    
    private PopupWindow mPopWin;
    
    /**
     * Five item views, each wired to onClick in the constructor and told apart there by id.
     */
    private View mItemFacebook, mItemTwitter, mItemSina, mItemTencent, mItemEmail;

    public SocialShareMenu(Context c) {
        mContext = c;
        View popView = LayoutInflater.from(mContext).inflate(
                R.layout.social_share_menu, null);
        mPopWin = new PopupWindow(popView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        mPopWin.setAnimationStyle(R.style.PopupAnimation);
        mPopWin.setOutsideTouchable(true);
        mPopWin.setFocusable(true);
        // Alpha 0 keeps the popup's background invisible behind the item views.
        ColorDrawable dw = new ColorDrawable();
        dw.setAlpha(0);
        mPopWin.setBackgroundDrawable(dw);

        mItemFacebook = popView.findViewById(R.id.item_facebook);
        mItemFacebook.setOnClickListener(this);
        mItemTwitter = popView.findViewById(R.id.item_twitter);
        mItemTwitter.setOnClickListener(this);
        mItemSina = popView.findViewById(R.id.item_sina);
        mItemSina.setOnClickListener(this);
        mItemTencent = popView.findViewById(R.id.item_tencent);
        mItemTencent.setOnClickListener(this);
        mItemEmail = popView.findViewById(R.id.item_email);
        mItemEmail.setOnClickListener(this);
    }
    
    public boolean isShowing() {
        return mPopWin.isShowing();
    }

    public void dismiss() {
        mPopWin.dismiss();
    }

    public void showAsDropDown(View anchor) {
        mPopWin.showAsDropDown(anchor);
    }

    public void showAsDropDown(View anchor, int xoff, int yoff) {
        mPopWin.showAsDropDown(anchor, xoff, yoff);
    }

    /**
     * Opens the mail chooser addressed to the support address, with the subject and text that the
     * email item sends.
     */
    public static void sendEmail(Context context) {
        String uriString = "mailto:support@app.example";
        Uri uri = Uri.parse(uriString);
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail addresses.
        Intent email = new Intent(android.content.Intent.ACTION_SENDTO, uri);
        email.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.email_title));
        String sdkVersion = SystemFacade.getSdkVersion();
        String mode = SystemFacade.getModel();
        // The email_content resource is formatted with the SDK version and the device model as its
        // arguments, in that order.
        email.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.email_content, sdkVersion, mode));
        // The chooser is started on the given context without FLAG_ACTIVITY_NEW_TASK, which
        // Android requires when starting from a non-Activity context, so callers pass an Activity.
        context.startActivity(Intent.createChooser(email, context.getString(R.string.choose_email)));
    }

    @Override
    public void onClick(View v) {
        // Content and link come from string resources. Only the last argument to buildShareUrl
        // differs per item, the SocialShareConfig type of that item.
        Intent intent = new Intent(mContext, SocialShareContentActivity.class);
        String content = mContext.getString(R.string.share_content);
        String url = mContext.getString(R.string.share_url);
        String shareUrl;
        switch (v.getId()) {
            case R.id.item_facebook:
                intent.putExtra("title", mContext.getString(R.string.facebook_title));
                shareUrl = SocialShareConfig.buildShareUrl(content, url, SocialShareConfig.FACEBOOK);
                intent.putExtra("url", shareUrl);
                // The content activity reads the "title" and "url" extras, and each social branch
                // fills both before starting it.
                mContext.startActivity(intent);
                break;
            case R.id.item_twitter:
                intent.putExtra("title", mContext.getString(R.string.twitter_title));
                shareUrl = SocialShareConfig.buildShareUrl(content, url, SocialShareConfig.TWITTER);
                intent.putExtra("url", shareUrl);
                mContext.startActivity(intent);
                break;
            case R.id.item_sina:
                intent.putExtra("title", mContext.getString(R.string.sina_title));
                shareUrl = SocialShareConfig.buildShareUrl(content, url, SocialShareConfig.SINA);
                intent.putExtra("url", shareUrl);
                mContext.startActivity(intent);
                break;
            case R.id.item_tencent:
                intent.putExtra("title", mContext.getString(R.string.tencent_title));
                shareUrl = SocialShareConfig.buildShareUrl(content, url, SocialShareConfig.TENCENT);
                intent.putExtra("url", shareUrl);
                mContext.startActivity(intent);
                break;
            // The email branch does not start the content activity. sendEmail opens the mail
            // chooser.
            case R.id.item_email:
                intent.putExtra("title", mContext.getString(R.string.email_text));
                shareUrl = SocialShareConfig.buildShareUrl(content, url, SocialShareConfig.EMAIL);
                intent.putExtra("url", shareUrl);
                
                sendEmail(mContext);

                break;
        }
        // Every tap on any of the five items ends by closing the popup if it is still open.
        if (isShowing()) {
            dismiss();
        }
    }
}
