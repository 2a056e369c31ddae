/*
 * Connects the app to the MoPub SDK entirely through reflection, and does nothing when the MoPub
 * classes are not on the classpath. initialize builds an SDK configuration with an ad unit id, a
 * log level and GDPR settings. It then starts MoPub with a dynamic listener proxy, whose finish
 * callback reports adapter metadata and init time, applies consent and notifies the delegate. It
 * also registers a local broadcast receiver so that later consent changes reach MoPub through
 * updateConsent. The delegate and proxy live on a single shared instance. The static helpers read
 * MoPub's private adapter configuration map to collect network names and versions.
 */
package com.meldelix.sdk.mobileads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

class MeldelixMoPubMediator {

    private static final String LOG_TAG = MeldelixMoPubMediator.class.getSimpleName();
    /**
     * Placeholder ad unit id given to the configuration builder when initialize receives a null
     * adUnitId.
     */
    private static final String DEFAULT_INIT_AD_UNIT_ID = "YOUR_MOPUB_AD_UNIT_ID";

    /**
     * Set during initialize and read inside the listener proxy; when it is null, the delegate
     * notification is skipped.
     */
    private AdsDelegate mDelegate;
    /**
     * Holds the dynamic listener proxy handed to initializeSdk; it is replaced on each pass
     * through initialize that reaches the proxy step.
     */
    private Object mSdkInitializationListenerProxy;

    /**
     * Passed to MoPub's LogLevel valueOf(int) lookup: debug-provisioned builds use the first
     * constant, others the second.
     */
    private static final int MOPUB_LOG_LEVEL_DEBUG = 20;
    private static final int MOPUB_LOG_LEVEL_INFO = 30;
    private static final int MOPUB_LOG_LEVEL_NONE = 70;

    /**
     * Eagerly created single instance returned by getInstance; the delegate and proxy fields live
     * on it.
     */
    private static final MeldelixMoPubMediator INSTANCE = new MeldelixMoPubMediator();

    static MeldelixMoPubMediator getInstance() {
        return INSTANCE;
    }

    /**
     * Returns at once when MoPub is absent. A class missing inside the try also returns without
     * registering the consent receiver, while other reflective failures are only logged and the
     * receiver is still registered.
     */
    void initialize(final Context context, String adUnitId, final AdReportService reportService,
                    final AdsDelegate delegate, boolean isDebugProvisioned) {
        Class<?> MoPubClass = getMoPubClass();
        if (MoPubClass == null) {
            return;
        }
        try {
            // A null adUnitId falls back to the placeholder, so the builder constructor always
            // receives a non-null string.
            String initAdUnitId = (adUnitId == null) ? DEFAULT_INIT_AD_UNIT_ID : adUnitId;
            Class<?> SdkConfigurationClass = Class.forName("com.mopub.common.SdkConfiguration$Builder");
            Object SdkConfigurationObj = SdkConfigurationClass.getConstructor(String.class).newInstance(initAdUnitId);

            Class<?> MoPubLogLevel = Class.forName("com.mopub.common.logging.MoPubLog$LogLevel");
            // valueOf is static, so the receiver argument is ignored; the int comes from
            // getMopubLogLevel, for example true gives 20.
            Object logLevel = MoPubLogLevel.getMethod("valueOf", int.class).invoke(MoPubLogLevel, getMopubLogLevel(isDebugProvisioned));
            SdkConfigurationClass.getMethod("withLogLevel", MoPubLogLevel).invoke(SdkConfigurationObj, logLevel);
            // The settings manager may hand back a different builder object, so its result
            // replaces the local reference before build is called.
            SdkConfigurationObj = MeldelixMediationSettingsManager.getInstance().setGDPRConfiguration(SdkConfigurationClass, SdkConfigurationObj);
            Object sdkConfiguration = SdkConfigurationClass.getMethod("build").invoke(SdkConfigurationObj);

            mDelegate = delegate;
            Class sdkInitializationListenerClass = Class.forName("com.mopub.common.SdkInitializationListener");
            // Captured before initializeSdk, so the reported duration covers the whole
            // asynchronous initialization, in milliseconds, up to when the callback fires.
            final long moPubInitTime = System.currentTimeMillis();
            mSdkInitializationListenerProxy = Proxy.newProxyInstance(
                    sdkInitializationListenerClass.getClassLoader(),
                    new Class[]{sdkInitializationListenerClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            // Only the finish callback does work, and every method on the proxy
                            // returns null. On finish, it reports adapter metadata and elapsed
                            // time first, then pushes the current consent to MoPub, then notifies
                            // the delegate.
                            if (method.getName().equals("onInitializationFinished")) {
                                reportService.reportMoPubInitialized(getNetworksMetadata(), System.currentTimeMillis() - moPubInitTime);
                                updateConsent();
                                if (mDelegate != null) {
                                    mDelegate.mediatorSdkInitializationFinished("mopub", "Initialization has been finished!");
                                }

                                AdLog.i(LOG_TAG, "MoPub SDK initialized.");
                            }
                            return null;
                        }
                    }
            );

            // The method lookup uses the runtime class of the built configuration, so it resolves
            // only if that class is exactly the declared parameter type.
            MoPubClass.getMethod("initializeSdk", Context.class, sdkConfiguration.getClass(), sdkInitializationListenerClass)
                    .invoke(MoPubClass, context, sdkConfiguration, mSdkInitializationListenerProxy);
        } catch (ClassNotFoundException ignore) {
            return;
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
          if(AdLog.isEnabled()){
            AdLog.e(LOG_TAG, "Failed to create SdkConfiguration$Builder: " + e.getMessage());
          }
        }

        // Each consent-changed broadcast re-applies the current consent status to MoPub.
        BroadcastReceiver consentStatusChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateConsent();
            }
        };
        IntentFilter filter = new IntentFilter("com.meldelix.ads.consent.changed");
        // Registered on the app-wide local broadcast manager, so only in-process broadcasts with
        // this action reach the receiver.
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .registerReceiver(consentStatusChangeReceiver, filter);
    }

    /**
     * Returns null instead of throwing when MoPub is missing; initialize and updateConsent use a
     * null result to do nothing.
     */
    static Class<?> getMoPubClass() {
        try {
            return Class.forName("com.mopub.common.MoPub");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
    * Returns the metadata information for network libraries
    * using mopub adapters.
    **/
    static Map<String, Map<String, String>> getNetworksMetadata() {
        // An adapter entry that fails any reflective step is logged and skipped, so the result can
        // hold fewer entries than the adapter map. Entries whose names match after the prefix is
        // stripped overwrite earlier ones.
        Map<String, Map<String, String>> networksMetadata = new HashMap<>();
        Map<String, Object> adapterConfigObjects = getAdapterConfigObjects();
        for(Map.Entry<String, Object> configObject : adapterConfigObjects.entrySet()) {
            try {
                Class<?> adapterConfigurationClass = Class.forName(configObject.getKey());

                final String adapterName = getAdapterName(adapterConfigurationClass, configObject);
                final String sdkVersion = getSdkVersion(adapterConfigurationClass, configObject);
                final String adapterVersion = getAdapterVersion(adapterConfigurationClass, configObject);

                // Per-adapter map with exactly two keys, sdkVersion and adapterVersion, holding
                // the strings the adapter reports.
                Map<String, String> adapterMetadata = new HashMap<String, String>() {{
                    put("sdkVersion", sdkVersion);
                    put("adapterVersion", adapterVersion);
                }};

                networksMetadata.put(adapterName, adapterMetadata);

            } catch (Exception e) {
                if(AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, "getNetworksMetadata failed for " + configObject.getKey() + " with message: " + e.getMessage());
                }
            }
        }

        return networksMetadata;
    }

    /**
    * Returns an object that maps the keys of the names of individual adapter classes to be instantiated and values that 
    * are AdapterConfiguration instances for that specific mediation network used by the MoPub SDK.
    * The object is read from a private field via reflection.
    **/
    private static Map<String, Object> getAdapterConfigObjects() {
        // Starts empty, so any failure below leaves an empty map as the result.
        Map<String, Object> adapterConfigMap = new HashMap<>();
        try {
            // The object parsed from the AdapterConfigurationManager class.
            Object  adapterConfigurationManagerObject = getAdapterConfigManagerObject();
            
            // Get the class of AdapterConfigurationManager for reflection.
            Class<?> adapterConfigurationManagerClass = Class.forName("com.mopub.common.AdapterConfigurationManager");

            // The private field mAdapterConfigurations maps adapter class names to AdapterConfiguration instances.
            Field adapterConfigurationField = adapterConfigurationManagerClass.getDeclaredField("mAdapterConfigurations");
            adapterConfigurationField.setAccessible(true);
            
            // The private map is read from the manager instance held in MoPub's static field and
            // returned as is.
            adapterConfigMap = (Map) adapterConfigurationField.get(adapterConfigurationManagerObject);
        } catch (Exception e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "getAdapterConfigObjects failed with message: " + e.getMessage());
            }
        }

        return adapterConfigMap;
    }

    /**
    * Obtains the object parsed from the AdapterConfigurationManager class.
    **/
    private static Object getAdapterConfigManagerObject() throws Exception{
        Class<?> MoPubClass = getMoPubClass();
        // This is a private static field, so setAccessible is required and the argument to get is
        // ignored. If MoPub is absent, getMoPubClass returns null and this line throws; the caller
        // catches any Exception.
        Field adapterConfigurationManager = MoPubClass.getDeclaredField("sAdapterConfigurationManager");
        adapterConfigurationManager.setAccessible(true);

        return adapterConfigurationManager.get(MoPubClass);
    } 

    /**
    * Returns the name of the mediation network adapter.
    **/
    private static String getAdapterName(Class<?> adapterConfigurationClass, Map.Entry<String, Object> configObject) throws Exception {
        // The method is resolved on the adapter's configuration class and invoked on the stored
        // instance; a name such as mopubintegration-foo comes back as foo.
        Method getAdapterNameMethodRef = adapterConfigurationClass.getMethod("getMoPubNetworkName");
        String adapterName = (String) getAdapterNameMethodRef.invoke(configObject.getValue());

        // Drop the "mopubintegration-" part of the network name
        return adapterName.replace("mopubintegration-", "");
    }

    /**
    * Returns the sdk version of the mediation network adapter.
    **/
    private static String getSdkVersion(Class<?> adapterConfigurationClass, Map.Entry<String, Object> configObject) throws Exception {
        // Invoked reflectively on the stored configuration instance; a missing method throws, and
        // getNetworksMetadata skips that adapter.
        Method getSdkVersionMethodRef = adapterConfigurationClass.getMethod("getNetworkSdkVersion");
        return (String) getSdkVersionMethodRef.invoke(configObject.getValue());
    }

    
    /**
    * Returns the adapter version of the mediation network adapter.
    **/
    private static String getAdapterVersion(Class<?> adapterConfigurationClass, Map.Entry<String, Object> configObject) throws Exception {
        Method getAdapterVersionMethodRef = adapterConfigurationClass.getMethod("getAdapterVersion");
        return (String) getAdapterVersionMethodRef.invoke(configObject.getValue());
    }

    private void updateConsent() {
        Class<?> MoPubClass = getMoPubClass();
        if (MoPubClass == null) {
            return;
        }
        try {
            // Consent is granted only when the stored status is Yes; every other status revokes
            // it, so MoPub follows the local consent each time this runs.
            Method getPersonalInformationManagerMethod = MoPubClass.getMethod("getPersonalInformationManager");
            final Class<?> PersonalInformationManagerClass = Class.forName("com.mopub.common.privacy.PersonalInfoManager");
            // getPersonalInformationManager is static, so the class passed as receiver is ignored.
            Object personalInformationManager = getPersonalInformationManagerMethod.invoke(MoPubClass);
            Method method = null;
            if (PrivacyConsent.getInstance().getStatus() == PrivacyConsent.Status.Yes) {
                method = PersonalInformationManagerClass.getMethod("grantConsent");
            } else {
                method = PersonalInformationManagerClass.getMethod("revokeConsent");
            }
            method.invoke(personalInformationManager);
        } catch (NoSuchMethodException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to get method: " + e.getMessage());
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to executed method: " + e.getMessage());
            }
        } catch (ClassNotFoundException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to get class: " + e.getMessage());
            }
        }
    }

    /**
     * true maps to the debug constant and false to the info constant.
     */
    private int getMopubLogLevel(boolean isDebugProvisioned) {
        return isDebugProvisioned ? MOPUB_LOG_LEVEL_DEBUG : MOPUB_LOG_LEVEL_INFO;
    }
}
