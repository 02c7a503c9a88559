/*
 * Full-screen dialog with two share targets and cancel. Each target closes the dialog, then calls
 * the public listener with the shareInfo set beforehand. Cancel and the layout with id dialog only
 * close it. The listener and shareInfo are read when a button is clicked, so they can be assigned
 * before or after show().
 */
package com.app.gounanzhen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.app.gounanzhen.R;
import com.app.gounanzhen.adapter.Model.ShareInfo;

public class ShareDialog extends Dialog {
    public ShareInfo shareInfo;
    /**
     * type 0 comes from the wexin_bt button and type 1 from pengyouquan_bt.
     */
    public interface OnShareListener {
        public void onShare(int type, ShareInfo shareInfo);
    }

    public ShareDialog.OnShareListener listener;

    Context context;

    public ShareDialog(Context context) {
        super(context, R.style.my_full_screen_dialog);
        this.context = context;
    }

    /**
     * Passed to the listener unchanged when a target is clicked; if it is never set, onShare
     * receives null.
     */
    public void setShareInfo(ShareInfo shareInfo) {
        this.shareInfo = shareInfo;
    }

    Button weixinButton;
    Button friendsButton;
    ImageButton cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置布局
        setContentView(R.layout.dialog_sharepopview);
        weixinButton = (Button) findViewById(R.id.wexin_bt);
        weixinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing before calling the listener closes the dialog even when no listener
                // is set.
                ShareDialog.this.dismiss();
                if (listener != null) {
                    listener.onShare(0, shareInfo);
                }
            }
        });

        friendsButton = (Button) findViewById(R.id.pengyouquan_bt);
        friendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareDialog.this.dismiss();
                if (listener != null) {
                    listener.onShare(1, shareInfo);
                }
            }
        });

        cancelButton = (ImageButton) findViewById(R.id.cancel_bt);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareDialog.this.dismiss();
            }
        });

        // Clicks that reach this layout rather than a button close the dialog without notifying
        // the listener.
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.dialog);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDialog.this.dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
