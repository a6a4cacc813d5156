// Stand-in for Qt for Android's QtActivity (not served): a plain Activity, so that MainActivity runs.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
