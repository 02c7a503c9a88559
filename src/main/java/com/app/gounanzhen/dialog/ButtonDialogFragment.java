/*
 * Two-button alert dialog driven by showWithButtons. That method stores the texts and listeners in
 * fields and then shows the fragment, and onCreateDialog later builds an AlertDialog from those
 * fields. The values live only in this instance's fields, not in the arguments bundle.
 */
package com.app.gounanzhen.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class ButtonDialogFragment extends DialogFragment {
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;

    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    public ButtonDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, positiveListener);
        builder.setNegativeButton(negativeText, negativeListener);
        return builder.create();
    }

    /**
     * Call this instead of show(), because every field must be stored before show() so that
     * onCreateDialog sees it. A null or empty button text leaves that button out of the
     * AlertDialog.
     */
    public void showWithButtons(String titleStr, String messageStr,
                                String positiveButtonText,
                                String negativeButtonText,
                                DialogInterface.OnClickListener positiveBtnListener,
                                DialogInterface.OnClickListener negativeBtnListener,
                                FragmentManager fragmentManager) {
        this.title = titleStr;
        this.message = messageStr;
        this.positiveText = positiveButtonText;
        this.negativeText = negativeButtonText;

        this.positiveListener = positiveBtnListener;
        this.negativeListener = negativeBtnListener;

        // The fixed tag lets callers find this dialog later with findFragmentByTag.
        show(fragmentManager, "ButtonDialogFragment");
    }
}
