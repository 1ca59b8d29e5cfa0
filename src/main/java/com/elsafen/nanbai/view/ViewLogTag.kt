/*
 * Holds the shared log tag, which is the NoShiftBottomNavigationView class name.
 */
package com.elsafen.nanbai.view

object ViewLogTag {

    val tag: String = NoShiftBottomNavigationView::class.java.name
}
