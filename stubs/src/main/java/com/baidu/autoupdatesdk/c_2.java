// Stand-in for the Baidu auto-update SDK's update-check callback: info is the newer version, or null for none.
package com.baidu.autoupdatesdk;

public interface c_2 {
    void a(AppUpdateInfo info, a_2 manual);
}
