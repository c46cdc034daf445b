package com.torlelin.device.ios;

public class AppNotification
{
    public final String bundleId;
    public final String processName;
    public final Boolean foreground;
    public final Integer pid;
    private String appName;

    public AppNotification(String bundleId, Boolean foreground, Integer pid, String appName, String processName)
    {
        this.bundleId = bundleId;
        this.foreground = foreground;
        this.pid = pid;
        this.processName = processName;
        this.appName = appName;
    }

    public String getBundleId()
    {
        return bundleId;
    }

    public boolean isForeground()
    {
        return foreground;
    }

    public Integer getPid()
    {
        return pid;
    }

    @Override
    public String toString()
    {
        return "Notification: App became " + (foreground ? "foreground" : "background")
                + ": {bundleId: " + bundleId + ", pid: " + pid + ", appName: " + appName + "}";
    }

    /** @return {@code true} if the application-name was set, or {@code false} if it was set earlier */
    public boolean setAppNameIfUnknown(String name)
    {
        if (null != appName && !"unknown".equalsIgnoreCase(appName)) // It's already set, or no need to set it again...
        {
            return false;
        }
        this.appName = name;
        return true;
    }

    public String getAppName()
    {
        return appName;
    }
}
