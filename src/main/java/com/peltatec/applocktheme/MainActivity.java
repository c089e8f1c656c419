/*
 * An activity with no members of its own; all behaviour comes from Activity.
 */
package com.peltatec.applocktheme;

import android.app.Activity;

public class MainActivity extends Activity {
}
