/*
 * A ProgressDialog subclass that replaces its content with the progress_box layout in onCreate.
 * The static setup factory configures it as an indeterminate, title-less dialog on a transparent
 * window that neither back nor an outside touch can close. dismiss swallows any exception from the
 * framework dismiss, so callers can dismiss without checking state.
 */
package com.zalmelix.psccforparents;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

public class ProgressBox extends ProgressDialog {
    
    public static ProgressBox setup(Context context) {

        return setup(context, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.progress_box);
    }

    public static ProgressBox setup(Context context, boolean test) {

        ProgressBox progressBox = new ProgressBox(context);
        // requestWindowFeature only takes effect before the dialog's content is set, so it is
        // called here, before show.
        progressBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressBox.setCanceledOnTouchOutside(false);
        progressBox.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressBox.setIndeterminate(true);
        // Together with setCanceledOnTouchOutside(false), this means only an explicit dismiss
        // closes the box.
        progressBox.setCancelable(false);

        return progressBox;
    }

    public ProgressBox(Context context) {
        super(context);
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception ignored) {
        }
    }
}
