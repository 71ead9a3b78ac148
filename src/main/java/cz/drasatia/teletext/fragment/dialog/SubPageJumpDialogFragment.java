/*
 * Lets the user pick a subpage from the fixed list in R.array.subpages and reports the choice to
 * the host activity, which must implement SubPageJumpListener. Subpages are numbered from 1 while
 * list items are indexed from 0, so the stored number is shifted by one in each direction. The
 * starting selection comes from saved state when present, otherwise from the arguments set by
 * show. Tapping an item reports it and dismisses the dialog at once.
 */
package cz.drasatia.teletext.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import cz.drasatia.teletext.R;

public class SubPageJumpDialogFragment extends DialogFragment {

    public interface SubPageJumpListener {
        void onSubpageSelected(int subpageNumber);
        void onSubpageInvalid();
    }
    private SubPageJumpListener listener = null;

    /**
     * A 1-based subpage number; it stays 1 when neither the arguments nor the saved state provide
     * one.
     */
    private int selectedSubpage = 1;

    public static void show(FragmentManager fm, int initiallySelectedSubpage){
        SubPageJumpDialogFragment dialog = new SubPageJumpDialogFragment();

        Bundle b = new Bundle();
        b.putInt("selected_subpage", initiallySelectedSubpage);
        dialog.setArguments(b);
        dialog.show(fm, "subpage-fragment");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof SubPageJumpListener)) {
            throw new ClassCastException(
                    activity.toString() + " SubPageJumpYesNoListener");
        }
        listener = (SubPageJumpListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        // The explicit light dialog theme is used only above Honeycomb.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
            builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog);
        else
            builder = new AlertDialog.Builder(getActivity());


        builder.setTitle(R.string.selectSubPage);

        if(savedInstanceState != null) {
            if (savedInstanceState.containsKey("selected_subpage"))
                selectedSubpage = savedInstanceState.getInt("selected_subpage", 1);
        }else{
            // Without saved state the arguments are read directly; show always sets them.
            selectedSubpage = getArguments().getInt("selected_subpage", 1);
        }

        builder.setInverseBackgroundForced(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                .setSingleChoiceItems(R.array.subpages, selectedSubpage-1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //indexed from 0
                        selectedSubpage = which+1;
                        if(listener != null)
                            listener.onSubpageSelected(selectedSubpage);
                        else
                            listener.onSubpageInvalid();
                        dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i("subpage-fragment", "saving instance state " + selectedSubpage);

        // Saved so a recreated dialog keeps the last choice instead of returning to the argument.
        outState.putInt("selected_subpage", selectedSubpage);
        super.onSaveInstanceState(outState);
    }
}
