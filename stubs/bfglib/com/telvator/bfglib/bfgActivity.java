// Stand-in for the publisher SDK's bfgActivity: a plain Activity base.
package com.telvator.bfglib;

import android.app.Activity;

public class bfgActivity extends Activity {
}
