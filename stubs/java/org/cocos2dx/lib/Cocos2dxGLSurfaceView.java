// Stand-in for the Cocos2d-x engine's GL view: draws nothing.
package org.cocos2dx.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
    Cocos2dxEditText textField;

    public Cocos2dxGLSurfaceView(Context c, AttributeSet a) {
        super(c, a);
    }

    public void setTextField(Cocos2dxEditText t) {
        textField = t;
    }

    /**
     * Does nothing here; the engine's view pauses its GL render thread.
     */
    public void onPause() {
    }

    public void onResume() {
    }
}
