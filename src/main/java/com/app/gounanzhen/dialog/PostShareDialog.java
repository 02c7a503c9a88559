/*
 * Full-screen dialog offering two share targets, a post action and cancel. Each option first
 * closes the dialog, then calls the public listener with the shareInfo set beforehand. Tapping the
 * cancel button or the layout with id dialog only closes it. The listener and shareInfo are read
 * at click time, so they may be assigned before or after show().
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

public class PostShareDialog extends Dialog {
    public ShareInfo shareInfo;
    /**
     * onShare receives type 0 from the wexin_bt button and type 1 from pengyouquan_bt. onPost
     * comes from post_bt.
     */
    public interface PostShareListener {
        public void onPost();

        public void onShare(int type, ShareInfo shareInfo);
    }

    public PostShareListener listener;

    Context context;

    /**
     * Applies the my_full_screen_dialog style. The layout and all click handlers are attached
     * later, in onCreate.
     */
    public PostShareDialog(Context context) {
        super(context, R.style.my_full_screen_dialog);
        this.context = context;
    }

    /**
     * The object is passed to the listener unchanged at click time. If it is never set, onShare
     * receives null.
     */
    public void setShareInfo(ShareInfo shareInfo) {
        this.shareInfo = shareInfo;
    }

    Button weixinButton;
    Button postButton;
    Button friendsButton;
    ImageButton cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置布局
        setContentView(R.layout.dialog_sharepopview2);
        weixinButton = (Button) findViewById(R.id.wexin_bt);
        weixinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first means the dialog closes even when no listener is set, and the
                // listener runs after the close has been requested.
                PostShareDialog.this.dismiss();
                if (listener != null) {
                    listener.onShare(0, shareInfo);
                }
            }
        });

        friendsButton = (Button) findViewById(R.id.pengyouquan_bt);
        friendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PostShareDialog.this.dismiss();
                if (listener != null) {
                    listener.onShare(1, shareInfo);
                }
            }
        });

        postButton = (Button) findViewById(R.id.post_bt);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PostShareDialog.this.dismiss();
                if (listener != null) {
                    listener.onPost();
                }
            }
        });

        cancelButton = (ImageButton) findViewById(R.id.cancel_bt);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PostShareDialog.this.dismiss();
            }
        });

        // Clicks that reach this layout rather than a button close the dialog without notifying
        // the listener.
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.dialog);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostShareDialog.this.dismiss();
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
