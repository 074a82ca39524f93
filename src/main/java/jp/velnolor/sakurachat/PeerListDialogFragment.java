/*
 * A platform DialogFragment, so callers show and find it through getFragmentManager, not the
 * support manager. The caller sets the items and the listener before it is shown. onCreateDialog
 * copies the list into the AlertDialog's rows, and a tap returns the ID at that row's index.
 */
package jp.velnolor.sakurachat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * 発信先の選択ダイアログ. Lists the online peer IDs; the tapped ID goes back unchanged to the
 * listener, and the dialog closes.
 */
public class PeerListDialogFragment extends DialogFragment {

    private PeerListDialogFragmentListener mListener;
    /**
     * Starts as an empty list, so a dialog shown without setItems has no rows instead of failing
     * in toArray.
     */
    private ArrayList<String> mItems = new ArrayList<>();

    public interface PeerListDialogFragmentListener {
        public void onItemClick(String peerId);
    }

    public void setListener(PeerListDialogFragmentListener listener) {
        mListener = listener;
    }

    public void setItems(ArrayList<String> items) {
        // The caller's list is kept by reference, and the tap handler reads it again by index.
        mItems = items;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("発信先を選択");
        //リストアイテム
        builder.setItems(mItems.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener, a tap only closes the dialog.
                if (mListener != null) {
                    mListener.onItemClick(mItems.get(which));
                }
            }
        });
        return builder.create();
    }
}
