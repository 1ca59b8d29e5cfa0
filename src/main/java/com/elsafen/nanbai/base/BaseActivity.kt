/*
 * Gives every activity a shared shell: onCreate installs activity_base, and a subclass's own
 * content goes into its root_layout when the subclass calls setContentView. The layout-id overload
 * inflates the layout and passes it to the view overload. It then hides the toolsAllBar for the
 * web view, main and splash layouts. The view overload adds the content at full size and then
 * binds the toolbar and back button. Subclasses must call setContentView after super.onCreate,
 * because the shell has to exist first. Permission results go to EasyPermissions, and a denial
 * opens an app settings dialog whose rationale depends on which permissions were denied.
 */
package com.elsafen.nanbai.base

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.AppBarLayout
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.KeyboardUtils
import com.githang.statusbar.StatusBarCompat
import com.orhanobut.logger.Logger
import com.elsafen.nanbai.R
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

/**
 * Base class for all activities.
 */
open class BaseActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {

    /**
     * Looked up again on every setContentView(View) call; it stays null if the shell has no
     * root_layout, and then content is never added.
     */
    private var rootLayout: LinearLayout? = null
    private var backButton: LinearLayout? = null
    private var titleView: TextView? = null
    private var appBarLayout: AppBarLayout? = null
    private var divider: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Calls the superclass directly so the shell is installed as the window content instead of
        // going through the overrides below, which would try to put it inside root_layout.
        super.setContentView(R.layout.activity_base)
        initStatusBar()
    }

    override fun setContentView(layoutResID: Int) {
        val view = View.inflate(this, layoutResID, null)
        // The view overload adds the inflated content to rootLayout and binds the toolbar views.
        setContentView(view)

        // Only these three screens hide the shared toolbar bar; every other layout keeps it.
        if (layoutResID == R.layout.activity_web_view ||
                layoutResID == R.layout.activity_main ||
                layoutResID == R.layout.activity_splash) {
            // With no root_layout there is no toolbar to hide, so the method stops here instead of
            // failing on the !! below.
            if (rootLayout == null) {
                return
            }
            // The cast assumes toolsAllBar is a ConstraintLayout and throws if the layout uses
            // another type.
            val toolbar = rootLayout!!.findViewById<View>(R.id.toolsAllBar)
            (toolbar as ConstraintLayout).visibility = View.GONE
        }
    }

    override fun setContentView(view: View) {
        rootLayout = findViewById<LinearLayout>(R.id.root_layout)
        // MATCH_PARENT in both directions makes the content fill the shell's remaining space below
        // the toolbar.
        rootLayout?.addView(view, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
        // initToolbar must run before initBackButton, because it assigns backButton; in the other
        // order the first call would find backButton null and attach no click handler.
        initToolbar()
        initBackButton()
    }

    private fun initStatusBar() {
        StatusBarCompat.setStatusBarColor(this, Color.parseColor("#FFFFFF"), true)
    }

    private fun initBackButton() {

        backButton?.visibility = View.VISIBLE
        // Back closes the activity with a slide-out to the right, the reverse of the
        // enter-from-right animation used when login is opened.
        backButton?.setOnClickListener {
            finish()
            overridePendingTransition(R.anim.activity_enter_from_left, R.anim.activity_exit_to_right)
        }

    }

    private fun initToolbar() {
        // The toolbar from the shell becomes the action bar, with its default title and up arrow
        // turned off so that toolbarTitle and leftContainer act as the title and back control.
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        backButton = findViewById(R.id.leftContainer)
        titleView = findViewById(R.id.toolbarTitle)
        appBarLayout = findViewById(R.id.appbarLayout)
        divider = findViewById(R.id.divider)
    }

    override fun onPause() {
        // The soft keyboard is hidden before the activity pauses, so it does not stay open over
        // the next screen.
        KeyboardUtils.hideSoftInput(this)
        super.onPause()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }


    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        Logger.d("BaseActivity" + "onPermissionsGranted" + perms + "requestCode=" + requestCode)
        Logger.d("BaseFragment" + "onPermissionsGranted" + perms + "requestCode=" + requestCode)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        Logger.d("BaseActivity" + "onPermissionsDenied" + perms + "requestCode=" + requestCode)

        // The default text is replaced by the first match in this order: storage, then camera,
        // then location. For example, denying both CAMERA and ACCESS_FINE_LOCATION shows the
        // camera text.
        var rationale = resources.getString(R.string.rationale_base)

        if (perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                perms.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            rationale = resources.getString(R.string.permission_storage)
        } else if (perms.contains(Manifest.permission.CAMERA)) {
            rationale = resources.getString(R.string.permission_camera)
        } else if (perms.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            rationale = resources.getString(R.string.rationale_location)
        }

        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                    .setTitle(R.string.permission_title)
                    .setRationale(rationale)
                    .build()
                    .show()
        } else {
            AppSettingsDialog.Builder(this)
                    .setTitle(R.string.permission_title)
                    .setRationale(rationale)
                    .build()
                    .show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }
}
