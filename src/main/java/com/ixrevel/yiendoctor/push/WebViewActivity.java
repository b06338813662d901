/*
 * Declares an empty Activity subclass that adds no behaviour of its own.
 */
package com.ixrevel.yiendoctor.push;

import android.app.Activity;

public class WebViewActivity extends Activity {
}
