/*
 * Asks the user for a teletext page number and reports it to the host activity, which must
 * implement PageJumpListener. onCreateDialog builds the view and pageField; onCreateView then
 * focuses the field and opens the keyboard. Both the OK button and the keyboard's Enter or Go run
 * submitPage, which accepts 100 to 999 and calls onPageSelected or else onInvalidPage. The typed
 * text is saved as a string, so an unfinished entry survives recreation.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cz.drasatia.teletext.R;

public class PageJumpDialogFragment extends DialogFragment implements TextView.OnEditorActionListener {

    public interface PageJumpListener {
        void onPageSelected(int page);
        void onInvalidPage();
    }
    private PageJumpListener listener = null;
    private EditText pageField;

    public static void show(FragmentManager fm, int initialPageNumber){
        PageJumpDialogFragment dialog = new PageJumpDialogFragment();

        Bundle b = new Bundle();
        b.putInt("page", initialPageNumber);
        dialog.setArguments(b);
        dialog.show(fm, "pagejump-fragment");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof PageJumpListener)) {
            throw new ClassCastException(
                    activity.toString() + " must implement LoginYesNoListener");
        }
        listener = (PageJumpListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Relies on pageField having been set in onCreateDialog, which the DialogFragment runs
        // first.
        pageField.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.jumpToTitle);
        ViewGroup root = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_pagejump, null);
        pageField = (EditText) root.findViewById(R.id.pageJump);

        if(savedInstanceState != null){
            pageField.setText(savedInstanceState.getString("page"));
        }else if(getArguments() != null) {
            // %3d gives exactly three digits for pages 100 to 999; a smaller number is padded with
            // spaces, e.g. 5 becomes "  5", which isValidPage rejects.
            pageField.setText(String.format("%3d", getArguments().getInt("page")));
        }

        pageField.setOnEditorActionListener(this);

        builder.setView(root)
                .setInverseBackgroundForced(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitPage();
                    }
                });
        return builder.create();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Both the Enter key and the Go action submit, then dismiss() is called.
        if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))||(actionId == EditorInfo.IME_ACTION_GO)) {
            submitPage();
            dismiss();

        }
        // Returning false leaves the event unconsumed.
        return false;
    }

    private void submitPage(){
        if (listener != null){
            String page = pageField.getText().toString();
            // Text that fails parsing or is out of range goes to onInvalidPage; nothing is
            // reported when no listener is attached.
            if(isValidPage(page)) {
                int selectedPage = Integer.valueOf(pageField.getText().toString());
                listener.onPageSelected(selectedPage);
            } else {
                listener.onInvalidPage();
            }
        }
    }

    private boolean isValidPage(String pageStr){
        try {
            int page = Integer.parseInt(pageStr);
            // Accepts 100 through 999 inclusive; e.g. "099" parses to 99 and is rejected.
            return page >= 100 && page < 1000;
        }catch(NumberFormatException e){
            return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The raw text is saved, not a parsed number, so even invalid partial input is restored as
        // typed.
        String pageText = pageField.getText().toString();
        Log.i("pagejump-fragment", "saving instance state " + pageText);

        outState.putString("page", pageText);
        super.onSaveInstanceState(outState);
    }
}
