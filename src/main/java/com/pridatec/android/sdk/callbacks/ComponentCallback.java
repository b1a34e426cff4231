/*
 * Answers the system's memory and configuration callbacks only by logging. Low memory is routed
 * into the trim path as TRIM_MEMORY_COMPLETE, three trim levels each log one debug line, and other
 * levels and configuration changes do nothing.
 */
package com.pridatec.android.sdk.callbacks;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.pridatec.android.sdk.helpers.LogUtils;

public class ComponentCallback implements ComponentCallbacks2 {

    private static final String TAG = "Pridatec.ComponentCallback";


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory(){
        // Forwarding TRIM_MEMORY_COMPLETE makes low memory log the same line as a complete trim.
        onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
    }

    @Override
    public void onTrimMemory(int level) {

        // Levels are matched exactly, so intermediate levels such as TRIM_MEMORY_MODERATE fall
        // through with no effect.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN){
            LogUtils.d(TAG,"Application not visible anymore");
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND){
            try {
                LogUtils.d(TAG,"Application is going in background");
            }catch (Exception e){
                LogUtils.e(null, TAG, "error occurred while clean up, message: "+ e.getMessage(), "error_clean_up");
            }
        } else if (level ==  ComponentCallbacks2.TRIM_MEMORY_COMPLETE){
            try {
                LogUtils.d(TAG,"Application is going to be killed");
            }catch (Exception e){
                LogUtils.e(null, TAG, "error occurred while clean up, message: "+ e.getMessage(), "warn_memory_trim");
            }
        }

    }
}
