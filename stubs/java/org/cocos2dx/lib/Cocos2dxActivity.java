// Stand-in for the Cocos2d-x engine's activity (the engine is not rebuilt).
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
    protected String packageName;

    /**
     * Only stores the name; the engine's version also hands native code the APK path.
     */
    protected void setPackageName(String name) {
        packageName = name;
    }
}
