/*
 * Declares a single no-argument callback, onChangeRecAdd, for listeners to implement.
 */
package jp.velnolor.sakurachat.listeners;

public interface onChangeRec {
    void onChangeRecAdd();
}
