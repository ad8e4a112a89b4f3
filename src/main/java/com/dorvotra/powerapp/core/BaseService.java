/*
 * Gives service subclasses a way to look up the Activity bound to a window sid through the
 * application's ServiceManager.
 */
package com.dorvotra.powerapp.core;

import android.app.Activity;

import com.dorvotra.powerapp.PowerApplication;

public abstract class BaseService
{
    /**
     * 通过sid获得activity
     * 
     * @param sid
     * @return
     */
    protected Activity getActivity(int sid)
    {
        return PowerApplication.getInstance().getServiceManagerInstance().getActivity(sid);
    }
}
