package cz.drasatia.teletext.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.g;
import android.support.v4.app.m;
import android.support.v7.app.b_2;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cz.drasatia.teletext.R;

/**
 * Dialog for entering a page number from 100 to 999. The result goes to
 * PageJumpListener.onPageSelected, and anything else goes to onInvalidPage.
 */
public class PageJumpDialogFragment extends g implements TextView.OnEditorActionListener {

    public interface PageJumpListener {
        void onPageSelected(int page);
        void onInvalidPage();
    }
    private PageJumpListener listener = null;
    private EditText pageField;

    /**
     * initialPageNumber is expected in page form, for example 157, not a grid position.
     */
    public static void show(m fm, int initialPageNumber){
        PageJumpDialogFragment dialog = new PageJumpDialogFragment();

        Bundle b = new Bundle();
        b.putInt("page", initialPageNumber);
        dialog.g(b);
        dialog.a(fm, "pagejump-fragment");
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);

        if (!(activity instanceof PageJumpListener)) {
            throw new ClassCastException(
                    activity.toString() + " must implement LoginYesNoListener");
        }
        listener = (PageJumpListener) activity;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        pageField.requestFocus();
        d().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        View v = super.a(inflater, container, savedInstanceState);
        return v;
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        b_2.a_2 builder = new b_2.a_2(o());
        builder.a(R.string.jumpToTitle);
        ViewGroup root = (ViewGroup) o().getLayoutInflater().inflate(R.layout.dialog_pagejump, null);
        pageField = (EditText) root.findViewById(R.id.pageJump);

        // Restored text wins over the argument, so whatever was typed before recreation, even
        // invalid input, comes back unchanged.
        if(savedInstanceState != null){
            pageField.setText(savedInstanceState.getString("page"));
        }else if(k() != null) {
            // %3d pads values below 100 with leading spaces. parseInt rejects those, so such a
            // value is reported as invalid if submitted unchanged.
            pageField.setText(String.format("%3d", k().getInt("page")));
        }

        pageField.setOnEditorActionListener(this);

        builder.b(root)
                .a(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                .b(R.string.cancel, null)
                .a(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitPage();
                    }
                });
        return builder.b();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Both the Enter key and actionId 2 submit, then c() is called.
        if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))||(actionId == 2)) {
            submitPage();
            c();

        }
        // Returning false leaves the event unconsumed.
        return false;
    }

    private void submitPage(){
        if (listener != null){
            String page = pageField.getText().toString();
            // Only text that parses to 100 through 999 is passed on. For example, "999" passes,
            // while "1000", "99" and "" go to onInvalidPage.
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
            return page >= 100 && page < 1000;
        }catch(NumberFormatException e){
            return false;
        }
    }

    @Override
    public void e(Bundle outState) {
        // The raw text is saved, not a parsed number, so partial input survives rotation.
        String pageText = pageField.getText().toString();
        Log.i("pagejump-fragment", "saving instance state " + pageText);

        outState.putString("page", pageText);
        super.e(outState);
    }
}
