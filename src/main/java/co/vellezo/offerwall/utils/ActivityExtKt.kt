/*
 * Adds two AppCompatActivity helpers. One swaps a fragment into a container and commits it. The
 * other installs a toolbar found by id as the support action bar and then runs a configuration
 * block on it.
 */
package co.vellezo.offerwall.utils

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

fun AppCompatActivity.replaceFragmentInActivity(fragment: Fragment, id: Int) {
    val fragmentManager = supportFragmentManager
    val transaction = fragmentManager.beginTransaction()

    // Any fragment already in container id is removed. No back stack entry is added, so Back does
    // not bring it back.
    transaction.replace(id, fragment)
    transaction.commit()
}

fun AppCompatActivity.setupActionBar(id: Int, action: ActionBar.() -> Unit) {
    setSupportActionBar(findViewById(id))
    // The action block runs only when the support action bar is non-null.
    supportActionBar?.apply {
        action()
    }
}
