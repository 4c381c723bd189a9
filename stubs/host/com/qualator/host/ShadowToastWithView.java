// Host stand-in: on a device, Toast.makeText gives an app that targets below API 30 a view holding
// the text, which BaseActivity.getHighToast styles. Robolectric's ShadowToast gives no view; this
// shadow adds one, a TextView with the toast's text.
package com.qualator.host;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowToastWithView extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        toast.setView(view);
        return toast;
    }
}
