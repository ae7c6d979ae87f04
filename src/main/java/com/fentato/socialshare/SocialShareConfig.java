/*
 * Holds the share-target type codes and their URL templates, and builds a share URL for a title
 * and a link.
 */
package com.fentato.socialshare;

import android.net.Uri;

public class SocialShareConfig {
	/**
	 * Type codes passed to buildShareUrl; EMAIL has no URL template, so it yields null.
	 */
	public static final int FACEBOOK = 1;
	public static final int TWITTER = 2;
	public static final int SINA = 3;
	public static final int TENCENT = 4;
	public static final int EMAIL = 5;

	/**
	 * Each template with two %s slots is filled by String.format in buildShareUrl.
	 */
	public static final String FACEBOOK_URL = "http://www.facebook.com/share.php?u=%s&t=%s";
	public static final String TWITTER_URL = "http://www.twitter.com/home?status=";
	public static final String SINA_URL = "http://service.weibo.com/share/share.php?url=%s&title=%s";
	public static final String TENCENT_URL = "http://v.t.qq.com/share/share.php?url=%s&title=%s";

	/**
	 * Returns null for EMAIL and any unknown type. In the formatted URLs, link fills the first %s
	 * and title the second. Both are URL-encoded.
	 */
	public static String buildShareUrl(String title, String link, int type) {
		String ret = null;
		switch (type) {
		case SocialShareConfig.FACEBOOK:
			ret = String.format(SocialShareConfig.FACEBOOK_URL, Uri.encode(link), Uri.encode(title));
			break;
		case SocialShareConfig.TWITTER:
			// The Twitter template has no placeholders, so title and link are joined with no
			// separator and encoded as one status value. For example, title "Hi " and link "x"
			// give status=Hi%20x.
			ret = SocialShareConfig.TWITTER_URL + Uri.encode(title + link);
			break;
		case SocialShareConfig.SINA:
			ret = String.format(SocialShareConfig.SINA_URL, Uri.encode(link), Uri.encode(title));
			break;
		case SocialShareConfig.TENCENT:
			ret = String.format(SocialShareConfig.TENCENT_URL, Uri.encode(link), Uri.encode(title));
			break;
		}
		return ret;
	}
}
