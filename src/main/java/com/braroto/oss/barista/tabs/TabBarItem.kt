/*
 * Holds one tag's name and slug plus the view that layoutTabs inflated for it. It switches that
 * view's label between a selected bold style and a normal style.
 */
package com.braroto.oss.barista.tabs

import android.graphics.Typeface
import android.view.View
import android.widget.TextView

import sk.com.talsavia.R

class TabBarItem(var name: String, var slug: String) {
    var view: View? = null

    /**
     * Does nothing until a view with that label is attached.
     */
    fun select() {
        view?.findViewById<TextView>(R.id.txt_name)?.let { tabBarText ->
            tabBarText.isSelected = true
            tabBarText.setTypeface(null, Typeface.BOLD)
        }
    }

    fun deselect() {
        view?.findViewById<TextView>(R.id.txt_name)?.let { tabBarText ->
            tabBarText.isSelected = false
            tabBarText.setTypeface(null, Typeface.NORMAL)
        }
    }
}
