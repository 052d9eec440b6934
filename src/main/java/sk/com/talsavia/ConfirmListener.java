/*
 * Pair of callbacks that ConfirmDialog fires for its yes and no buttons.
 */
package sk.com.talsavia;

public interface ConfirmListener {
	public void onConfirm();
	public void onCancel();
}
