/*
 * Lets layouts use the library's scalable layout under this package's name; both constructors pass
 * their arguments straight to the library's constructors and add nothing.
 */
package com.syvevex.bbkextra;

import android.content.Context;
import android.util.AttributeSet;

// the app's name for ssomai's ScalableLayout (com.ssomai:android.scalablelayout)
public class ScalableLayout extends com.ssomai.android.scalablelayout.ScalableLayout {

    public ScalableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalableLayout(Context context, float scaleWidth, float scaleHeight) {
        super(context, scaleWidth, scaleHeight);
    }
}
