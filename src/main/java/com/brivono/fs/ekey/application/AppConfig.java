/*
 * Static facade over one pluggable configuration object. Each public static getter first checks
 * that setInstance has installed an instance, then delegates to a protected hook that a subclass
 * implements. A call made before setInstance throws UnsupportedOperationException. The public
 * names often differ from the hooks they call; isHeartbeatEnabled, for example, returns
 * isOfflineAllowed. To change what a public getter returns, override the hook it calls, not a hook
 * with a matching name. isLockCapsSupported is the only hook with a default, and skipDataReset
 * ignores the instance.
 */
package com.brivono.fs.ekey.application;

import app.diag.model.ServerConfig;
import app.diag.storage.KeyboxStore;
import app.sync.soap.RecordRegistry;

public abstract class AppConfig
{
    /**
     * The store handed in by the subclass constructor. It is final and kept for subclass hooks;
     * this class never reads it.
     */
    protected final KeyboxStore session;

    protected AppConfig(KeyboxStore session)
    {
        this.session = session;
    }

    /**
     * Passes featureId through unchanged. What each id means is up to the subclass.
     */
    public final static boolean isFeatureEnabled(int featureId)
    {
        ensureInitialized();
        return instance.checkFeatureEnabled(featureId);
    }
    /**
     * The name and the hook differ here and in the lines below: isHeartbeatEnabled reads
     * isOfflineAllowed, isCookieEnabled reads isCacheDisabled, and so on. Trace the delegate
     * before changing either side.
     */
    public final static boolean isHeartbeatEnabled() {ensureInitialized(); return instance.isOfflineAllowed();}
    public final static boolean isCookieEnabled() {ensureInitialized(); return instance.isCacheDisabled();}
    public final static boolean isSyncEnabled() {ensureInitialized(); return instance.isLoggingEnabled();}
    public final static boolean isAutoSyncEnabled() {ensureInitialized(); return instance.isNotificationsEnabled();}
    public final static boolean isOfflineMode() {ensureInitialized(); return instance.isCompressionEnabled();}
    public final static boolean isSecureMode() {ensureInitialized(); return instance.isRetryEnabled();}
    public final static boolean isDataPlanEnabled() {ensureInitialized(); return instance.isLegacyMode();}
    public final static boolean isKeyboxEnabled() {ensureInitialized(); return instance.isHeadless();}
    public final static boolean isTracEnabled() {ensureInitialized(); return instance.isEncryptedStore();}

    public final static int getLowBatteryLevel() {ensureInitialized(); return instance.getLowBatteryLevelValue();}
    public final static String getAppName() {ensureInitialized(); return instance.getAppNameValue();}
    public final static ServerConfig getDeviceInfo() {ensureInitialized(); return instance.getDeviceProfile();}
    /**
     * Returns the array from the hook directly, with no copy made here.
     */
    public final static int[] getSupportedModes() {ensureInitialized(); return instance.getIntArrayConfig();}
    public final static int getCodeFieldMaxLength() {ensureInitialized(); return instance.getCodeFieldMaxLengthValue();}
    /**
     * False: every sync starts by clearing the downloaded data sets and the store's cache.
     */
    public final static boolean skipDataReset() {ensureInitialized(); return false;}

    public final static int getFeatureLevel() {
        ensureInitialized();
        return instance.getFeatureLevelValue();
    }
    public final static boolean isPolicyAllowed() {
        ensureInitialized();
        return instance.isAutoRefresh();
    }

    public final static boolean isDebugMode() {
        ensureInitialized();
        return instance.isTimeoutEnabled();
    }
    public final static boolean isSecureTransportEnabled() {
        ensureInitialized();
        return instance.isSecureTransport();
    }
    public final static boolean isLogEnabled() {
        ensureInitialized();
        return instance.isDebugBuild();
    }

    /**
     * Whether a keybox session reads the keybox's lock capabilities.
     */
    public final static boolean isLockCapsEnabled() {
        ensureInitialized();
        return instance.isLockCapsSupported();
    }

    /**
     * Process-wide and shared by every static getter. It stays null until setInstance runs, and a
     * replacement takes effect for all callers at once.
     */
    private static AppConfig instance;

    /**
     * Every public entry point calls this first. It is the only place that turns a missing
     * instance into an exception.
     */
    private final static void ensureInitialized()
    {
        if( instance == null )
            throw new UnsupportedOperationException( "AppConfig has not been initialized!" );
    }

    public final static boolean isSimulated() {
        ensureInitialized();
        return instance.checkOptionA();
    }
    public final static boolean isRelease() {
        ensureInitialized();
        return instance.checkOptionB();
    }

    public final static boolean isBeta()
    {
        ensureInitialized();
        return instance.checkOptionC();
    }

    public final static boolean isCrashReportingEnabled()
    {
        ensureInitialized();
        return instance.checkOptionD();
    }

    /**
     * Forwards its four arguments unchanged to the subclass's addModules. It needs an installed
     * instance like every getter.
     */
    public final static void configure(RecordRegistry registry, KeyboxStore session, ServerConfig deviceInfo, int mode)
    {
        ensureInitialized();
        instance.addModules(registry, session, deviceInfo, mode);
    }

    public final static boolean isNetworkAvailable()
    {
        ensureInitialized();
        return instance.isFlagSet();
    }

    /**
     * No check is made here. Passing null makes every later getter throw, and the last call wins.
     */
    public static final void setInstance(AppConfig instance)
    {
        AppConfig.instance = instance;
    }

    protected abstract boolean isOfflineAllowed();

    protected abstract boolean isTimeoutEnabled();

    protected abstract boolean isCacheDisabled();

    protected abstract boolean isLoggingEnabled();

    protected abstract boolean isNotificationsEnabled();

    protected abstract boolean isCompressionEnabled();

    protected abstract boolean isRetryEnabled();

    protected abstract boolean isAutoRefresh();

    protected abstract boolean isHeadless();

    protected abstract boolean isEncryptedStore();

    protected abstract boolean isLegacyMode();

    protected abstract boolean checkFeatureEnabled(int featureId);

    protected abstract boolean checkOptionA();

    protected abstract boolean checkOptionB();

    protected abstract boolean checkOptionC();

    protected abstract boolean checkOptionD();

    protected abstract boolean isSecureTransport();

    protected abstract boolean isDebugBuild();

    /**
     * Defaults to true. This is the only hook a subclass may leave alone.
     */
    protected boolean isLockCapsSupported() { return true; }

    protected abstract int getCodeFieldMaxLengthValue();

    protected abstract int getFeatureLevelValue();

    protected abstract int getLowBatteryLevelValue();

    protected abstract String getAppNameValue();

    protected abstract ServerConfig getDeviceProfile();

    protected abstract boolean isFlagSet();

    protected abstract int[] getIntArrayConfig();

    /**
     * Backs configure().
     */
    protected abstract void addModules(RecordRegistry registry, KeyboxStore session, ServerConfig deviceInfo, int mode);
}
