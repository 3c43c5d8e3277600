/*
 * Activity opened from the widget menu's settings entry; adds no behavior.
 */
package com.prisarex.tomorrowsgasprice;

import android.app.Activity;

public class Settings extends Activity {
}
