/*
 * Bottom navigation bar that, on each added child, turns off the menu view's private shifting flag
 * by reflection, marks every item non-shifting and clears the icon tint so icons keep their own
 * colours. Reflection failures are logged, not thrown.
 */
package com.elsafen.nanbai.view

import android.annotation.SuppressLint
import android.content.Context
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.util.AttributeSet
import android.util.Log
import android.view.View
import java.lang.reflect.Field

/**
 * 类描述：  自定义的底部导航栏
 */
class NoShiftBottomNavigationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : BottomNavigationView(context, attrs, defStyle) {
    /**
     * Repeats on every added child and expects child 0 to be the BottomNavigationMenuView; if the
     * first child is of another type, the cast fails and nothing here catches it.
     */
    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        disableShiftMode()
        itemIconTintList = null
    }

    @SuppressLint("RestrictedApi")
    private fun disableShiftMode() {
        val menuView = getChildAt(0) as BottomNavigationMenuView
        try {
            // The field is looked up by name on the runtime class; if it is missing,
            // NoSuchFieldException skips the item loop, so no item is changed.
            val shiftMode: Field = menuView.javaClass.getDeclaredField("mShiftingMode")
            shiftMode.isAccessible = true
            shiftMode.setBoolean(menuView, false)
            shiftMode.isAccessible = false
            for (i in 0 until menuView.childCount) {
                val item = menuView.getChildAt(i) as BottomNavigationItemView
                item.setShifting(false)
                // set once again checked value, so view will be updated
                item.setChecked(item.itemData.isChecked)
            }
        } catch (e: NoSuchFieldException) {
            Log.e(ViewLogTag.tag, "Unable to get shift mode field", e)
        } catch (e: IllegalAccessException) {
            Log.e(ViewLogTag.tag, "Unable to change value of shift mode", e)
        }
    }
}
