/*
 * Callback passed to Task.addOnCanceledListener; it receives no arguments.
 */
package tasks;

public interface OnCanceledListener {
    void onCanceled();
}
