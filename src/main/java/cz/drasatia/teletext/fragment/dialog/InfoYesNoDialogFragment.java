/*
 * Shows a cancelable message dialog with a single OK button that reports confirmation to the host
 * activity. The message travels in the fragment arguments, so it is read again when the dialog is
 * rebuilt. The host must implement InfoYesNoListener or attaching throws ClassCastException.
 */
package cz.drasatia.teletext.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

public class InfoYesNoDialogFragment extends DialogFragment{

    private String message;
    private InfoYesNoListener listener = null;

    /**
     * With a null manager nothing is shown; an IllegalStateException from show, such as after the
     * activity's state is saved, is logged and the dialog is dropped.
     */
    public static void showMessage(FragmentManager fm, String message){
        InfoYesNoDialogFragment dialogFragment = new InfoYesNoDialogFragment();

        Bundle b = new Bundle();
        b.putString("message-title", message);

        dialogFragment.setArguments(b);

        if (fm != null) {
            try {
                dialogFragment.show(fm, "AlertDialogFrgmnt");
            }catch (IllegalStateException e){
                Log.e("alertdialog", "cannot show alertdialog");
            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof InfoYesNoListener)) {
            throw new ClassCastException(
                    activity.toString() + " must implement InfoYesNoListener");
        }
        listener = (InfoYesNoListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if(getArguments() != null){
            message = getArguments().getString("message-title");
        }

        // Cancelling by back or an outside touch closes the dialog without calling onConfirm.
        builder.setCancelable(true);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.onConfirm();
            }
        });

        return builder.create();
    }

    public interface InfoYesNoListener {
        void onConfirm();
    }

}
