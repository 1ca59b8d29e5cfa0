// Stand-in for TakePhoto's permission manager (org.devio.takephoto): camera and storage permissions for the
// picking calls, and the answer to a permission request.
package org.devio.takephoto.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import org.devio.takephoto.app.TakePhoto;
import org.devio.takephoto.model.InvokeParam;
import org.devio.takephoto.model.TContextWrap;
import org.devio.takephoto.model.TResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionManager {

    public enum TPermissionType {
        GRANTED, DENIED, WAIT, NOT_NEED, ONLY_CAMERA_DENIED, ONLY_STORAGE_DENIED
    }

    public static final int REQUEST_CODE = 2000;

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * The permissions a TakePhoto call needs, or null for calls that pick nothing: capture calls take the output
     * Uri first and need the camera; gallery calls take the limit first. Both need storage before Android 10 only:
     * since then picked content and the app's own files need no storage permission.
     */
    static String[] permissionsFor(Method method) {
        Class<?>[] params = method.getParameterTypes();
        if (!method.getName().equals("a") || params.length == 0 || (params[0] != Uri.class && params[0] != int.class)) {
            return null;
        }
        List<String> perms = new ArrayList<>();
        if (params[0] == Uri.class) {
            perms.add(CAMERA);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            perms.add(STORAGE);
        }
        return perms.toArray(new String[0]);
    }

    /** GRANTED when all needed permissions are held, else asks for the missing ones and answers WAIT. */
    public static TPermissionType checkPermission(TContextWrap contextWrap, Method method) {
        String[] needed = permissionsFor(method);
        if (needed == null) {
            return TPermissionType.NOT_NEED;
        }
        Activity activity = contextWrap.getActivity();
        List<String> missing = new ArrayList<>();
        for (String perm : needed) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        if (missing.isEmpty()) {
            return TPermissionType.GRANTED;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        return TPermissionType.WAIT;
    }

    public static TPermissionType onRequestPermissionsResult(int requestCode, String[] permissions,
                                                             int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return TPermissionType.NOT_NEED;
        }
        boolean cameraDenied = false;
        boolean storageDenied = false;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (CAMERA.equals(permissions[i])) {
                    cameraDenied = true;
                } else {
                    storageDenied = true;
                }
            }
        }
        if (cameraDenied && storageDenied) {
            return TPermissionType.DENIED;
        }
        if (cameraDenied) {
            return TPermissionType.ONLY_CAMERA_DENIED;
        }
        if (storageDenied) {
            return TPermissionType.ONLY_STORAGE_DENIED;
        }
        return TPermissionType.GRANTED;
    }

    /** GRANTED runs the saved call again; a denial reports takeFail; WAIT and NOT_NEED do nothing. */
    public static void handlePermissionsResult(Activity activity, TPermissionType type, InvokeParam invokeParam,
                                               TakePhoto.TakeResultListener listener) {
        switch (type) {
            case GRANTED:
                if (invokeParam != null) {
                    try {
                        invokeParam.getMethod().invoke(invokeParam.getProxy(), invokeParam.getArgs());
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        Throwable cause = e.getCause() != null ? e.getCause() : e;
                        listener.takeFail(TResult.of(new ArrayList<>()), cause.toString());
                    }
                }
                break;
            case DENIED:
                listener.takeFail(TResult.of(new ArrayList<>()), "camera and storage permissions denied");
                break;
            case ONLY_CAMERA_DENIED:
                listener.takeFail(TResult.of(new ArrayList<>()), "camera permission denied");
                break;
            case ONLY_STORAGE_DENIED:
                listener.takeFail(TResult.of(new ArrayList<>()), "storage permission denied");
                break;
            default:
                break;
        }
    }
}
