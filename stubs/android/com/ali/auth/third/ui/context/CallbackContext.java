// Stand-in for the Ali auth SDK (com.ali.auth.third) in this project: activity results of a Taobao
// login flow would be forwarded here; there is no such flow, so nothing is handled.
package com.ali.auth.third.ui.context;

import android.app.Activity;
import android.content.Intent;

public class CallbackContext {

    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
