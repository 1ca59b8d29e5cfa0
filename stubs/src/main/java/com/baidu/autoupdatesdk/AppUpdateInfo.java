// Stand-in for the Baidu auto-update SDK's AppUpdateInfo: the newer version's name, size, change log and download URL.
package com.baidu.autoupdatesdk;

public class AppUpdateInfo {
    private final String versionName;
    private final long size;
    private final String changeLog;
    private final String url;

    public AppUpdateInfo(String versionName, long size, String changeLog, String url) {
        this.versionName = versionName;
        this.size = size;
        this.changeLog = changeLog;
        this.url = url;
    }

    // Version name.
    public String b() {
        return versionName;
    }

    // Size of the apk in bytes.
    public long e() {
        return size;
    }

    public String getAppChangeLog() {
        return changeLog;
    }

    public String getAppUrl() {
        return url;
    }
}
