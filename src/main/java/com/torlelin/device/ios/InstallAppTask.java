package com.torlelin.device.ios;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs on ProcessManager. On failure it puts the error text into errorHolder[0] and leaves it null
 * on success.
 */
final class InstallAppTask implements Callable<Void>
{

    private String appPath;
    private String installDevice;
    private String[] errorHolder;

    InstallAppTask(String appPath, final String device, final String[] ret)
    {
        this.appPath = appPath;
        this.installDevice = device;
        this.errorHolder = ret;

    }

    private Void doInstall()
    {
    	PointerByReference errorPointer = new PointerByReference();
    	String value = null;
        int ret = 0;
        ReentrantLock lck = null;
        try{
        	// The lock is keyed by installDevice, so concurrent installs on the same device run one
        	// at a time.
        	lck = IosDeviceUtils.getDeviceLock(installDevice);
        	lck.lock();
        	ret =     ExperideviceLibrary.experi_install_app(installDevice, appPath, errorPointer);
        }
        finally
        {

            if(lck != null)
            {
                final ReentrantLock heldLock = lck;
                // Holds the same monitor as getDeviceLock. The entry is removed when no thread
                // waits, so the map does not keep one lock per device, and removal happens before
                // unlock.
                synchronized (IosDeviceUtils.deviceLocks)
                {
                    boolean locked = heldLock.hasQueuedThreads();
                    if ( !locked)
                    {
                        IosDeviceUtils.deviceLocks.remove(installDevice);
                    }
                    heldLock.unlock(); // release lock
                }
               
            }
        }
        // Read after the lock is released. The text is copied before the native buffer is freed.
        final Pointer pointerValue = (Pointer)errorPointer.getValue();
        if (pointerValue != null)
        {
        	
            value = (String)pointerValue.getString(0);
            ExperideviceLibrary.experifree(pointerValue);
        }

        // Error text is kept only when the native result is nonzero.
        if (ret != 0)
        {
            if (value == null)
            {
                errorHolder[0] = "Could not install application."; 
            }
            else
            {
                errorHolder[0] = value;
            }
        }
        
        return null;
    }


    @Override
    public final Void call()
    {
        return doInstall();
    }
    
}
