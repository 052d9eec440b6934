/*
 * Activity extensions that show a non-cancelable AlertDialog with a message. One dialog has only a
 * confirm button; the other adds a cancel button. Each button runs its optional callback and then
 * dismisses the dialog. Nothing is shown if the activity is already finishing.
 */
@file:JvmName("ContextExtensionKt")

package cloud.ixmerio.sdk.extension

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import sk.com.talsavia.R

fun Activity.showAlertDialog(message:String?, onConfirm:(()->Unit)? = null){
    if(this.isFinishing)return
    val setBuilder = AlertDialog.Builder(this).apply {
        setMessage(message)
        // The callback runs before dismiss; a null callback just closes the dialog.
        setPositiveButton(R.string.ixmerio_dialog_confirm) { dialog, which ->
            onConfirm?.invoke()
            dialog.dismiss()
        }
        // Back press and outside touches can't close the dialog, so only the buttons end it.
        setCancelable(false)
    }
    val dialog = setBuilder.create()
    dialog.show()
}

fun Activity.showConfirmDialog(message:String?, onConfirm:(()->Unit)? = null, onCancel:(()->Unit)? = null){
    if(this.isFinishing)return
    val setBuilder = AlertDialog.Builder(this).apply {
        setMessage(message)
        setPositiveButton(R.string.ixmerio_dialog_confirm) { dialog, which ->
            onConfirm?.invoke()
            dialog.dismiss()
        }
        // The cancel button mirrors confirm: it runs onCancel, if given, and then dismisses.
        setNegativeButton(R.string.ixmerio_dialog_cancel) { dialog, which ->
            onCancel?.invoke()
            dialog.dismiss()
        }
        setCancelable(false)
    }
    val dialog = setBuilder.create()
    dialog.show()
}
