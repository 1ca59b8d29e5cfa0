// Stand-in for a ShareSDK platform (Weibo, QQ, WeChat ...): authorize() and share() report to the listener,
// on the caller's thread, the answer ShareSDK holds (failure "not available" unless a test set another).
// The last ShareParams shared, and its platform, are kept for tests: getLastShared(), getLastSharedPlatform().
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {

    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_SHARE = 9;

    private static ShareParams lastShared;
    private static Platform lastSharedPlatform;

    private final String name;
    private PlatformActionListener listener;
    private boolean authValid;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformActionListener getPlatformActionListener() {
        return listener;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public boolean isAuthValid() {
        return authValid;
    }

    public void removeAccount(boolean removeCookie) {
        // The removeCookie argument is ignored; only this object's authValid flag is cleared.
        authValid = false;
    }

    // Single sign-on through the platform's app: there is no such app here, so nothing changes.
    public void SSOSetting(boolean disable) {
    }

    public void authorize() {
        if (ShareSDK.answer == ShareSDK.ANSWER_COMPLETE) {
            // authValid lives only in this object, and ShareSDK.getPlatform returns a new Platform
            // on each call, so a later getPlatform does not see this authorization, unlike
            // ShareSDK, which keeps it between calls.
            authValid = true;
        }
        report(ACTION_AUTHORIZING);
    }

    public void share(ShareParams params) {
        lastShared = params;
        lastSharedPlatform = this;
        report(ACTION_SHARE);
    }

    public static ShareParams getLastShared() {
        return lastShared;
    }

    public static Platform getLastSharedPlatform() {
        return lastSharedPlatform;
    }

    private void report(int action) {
        if (listener == null) return;
        if (ShareSDK.answer == ShareSDK.ANSWER_COMPLETE) {
            HashMap<String, Object> res = ShareSDK.answerMap == null
                    ? new HashMap<String, Object>() : new HashMap<String, Object>(ShareSDK.answerMap);
            listener.onComplete(this, action, res);
        } else if (ShareSDK.answer == ShareSDK.ANSWER_CANCEL) {
            listener.onCancel(this, action);
        } else {
            listener.onError(this, action, new Throwable("not available"));
        }
    }

    public static class ShareParams {
        private String title;
        private String text;
        private String imageUrl;
        private String url;
        private String titleUrl;
        private int shareType;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getTitleUrl() {
            return titleUrl;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public int getShareType() {
            return shareType;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }
}
