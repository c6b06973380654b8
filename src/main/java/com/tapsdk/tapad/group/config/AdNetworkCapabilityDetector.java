/*
 * Checks, for each supported ad network, whether its optional adapter, its vendor SDK and its
 * manager-holder entry point can be loaded, and reports the outcome as an immutable Capability
 * with a reason string. getNetworkSpec builds a NetworkSpec of class names for a network, and
 * detect loads those names through a class loader without initializing them. A missing adapter is
 * reported before a missing SDK, and the manager holder is probed only when both are present. The
 * adapter version comes from a public static field. detectAll runs detect over KNOWN_NETWORKS and
 * returns a read-only map.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.group.AdNetworkType;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Capability facts for optional ADN packages.
 * <p>
 * The detector knows the optional adapter markers, ManagerHolder entry points, and the
 * version-field location of each supported network.
 */
public final class AdNetworkCapabilityDetector {

    public static final int SCHEMA_VERSION = 1;
    /**
     * Reason strings stored in Capability.unavailableReason; "available" is stored as the reason
     * even for a usable network, so callers test isAvailable rather than a null reason.
     */
    public static final String REASON_AVAILABLE = "available";
    public static final String REASON_ADAPTER_NOT_PACKAGED = "adapter_not_packaged";
    public static final String REASON_SDK_NOT_PACKAGED = "sdk_not_packaged";
    public static final String REASON_ENTRY_POINT_NOT_FOUND = "entry_point_not_found";
    public static final String REASON_UNSUPPORTED_NETWORK = "unsupported_network";

    /**
     * Networks probed by detectAll, in this order; a network missing from this array gets no map
     * entry, though detect can still be called for it directly.
     */
    private static final AdNetworkType[] KNOWN_NETWORKS = new AdNetworkType[]{
            AdNetworkType.AD_TAP,
            AdNetworkType.AD_TT,
            AdNetworkType.AD_GDT,
            AdNetworkType.AD_IQY,
            AdNetworkType.AD_BD
    };

    /**
     * Result of one detection; all fields are final and set once by the constructor.
     */
    public static final class Capability {
        private final AdNetworkType networkType;
        private final boolean adapterPresent;
        private final boolean sdkPresent;
        private final boolean available;
        private final String adapterVersion;
        private final String unavailableReason;

        public Capability(AdNetworkType networkType,
                          boolean adapterPresent,
                          boolean sdkPresent,
                          boolean available,
                          String adapterVersion,
                          String unavailableReason) {
            this.networkType = networkType;
            this.adapterPresent = adapterPresent;
            this.sdkPresent = sdkPresent;
            this.available = available;
            this.adapterVersion = adapterVersion;
            this.unavailableReason = unavailableReason;
        }

        public AdNetworkType getNetworkType() {
            return networkType;
        }

        public boolean isAdapterPresent() {
            return adapterPresent;
        }

        public boolean isSdkPresent() {
            return sdkPresent;
        }

        public boolean isAvailable() {
            return available;
        }

        /**
         * True only for the case where adapter and SDK both loaded but the manager holder class
         * did not.
         */
        public boolean isBrokenEntryPoint() {
            return REASON_ENTRY_POINT_NOT_FOUND.equals(unavailableReason);
        }

        public String getAdapterVersion() {
            return adapterVersion;
        }

        public String getUnavailableReason() {
            return unavailableReason;
        }
    }

    private AdNetworkCapabilityDetector() {
    }

    /**
     * Probes with the class loader that loaded this detector.
     */
    public static Map<AdNetworkType, Capability> detectAll() {
        return detectAll(new ClassLoaderProbe(AdNetworkCapabilityDetector.class.getClassLoader()));
    }

    public static Capability detect(AdNetworkType networkType) {
        return detect(networkType, new ClassLoaderProbe(AdNetworkCapabilityDetector.class.getClassLoader()));
    }

    public static Map<AdNetworkType, Capability> detectAll(ClassProbe probe) {
        // EnumMap iterates in enum declaration order, whatever the order of KNOWN_NETWORKS.
        EnumMap<AdNetworkType, Capability> capabilities = new EnumMap<>(AdNetworkType.class);
        for (AdNetworkType networkType : KNOWN_NETWORKS) {
            capabilities.put(networkType, detect(networkType, probe));
        }
        return Collections.unmodifiableMap(capabilities);
    }

    public static Capability detect(AdNetworkType networkType, ClassProbe probe) {
        NetworkSpec spec = getNetworkSpec(networkType);
        if (spec == null) {
            // A null or unlisted network yields a capability with every flag false and an empty
            // version.
            return new Capability(networkType, false, false, false, "", REASON_UNSUPPORTED_NETWORK);
        }
        ClassLoaderProbe loaderProbe = (ClassLoaderProbe) probe;
        boolean adapterPresent = false;
        try {
            // initialize=false only checks that the class can be found and linked, so the
            // adapter's static initializers do not run here.
            Class.forName(spec.adapterMarkerClassName, false, loaderProbe.classLoader);
            adapterPresent = true;
        } catch (ClassNotFoundException | LinkageError | SecurityException ignored) {
        }
        boolean sdkPresent = false;
        try {
            Class.forName(spec.vendorSdkClassName, false, loaderProbe.classLoader);
            sdkPresent = true;
        } catch (ClassNotFoundException | LinkageError | SecurityException ignored) {
        }
        // Read only when the adapter loaded, so an adapter_not_packaged result always carries an
        // empty version.
        String adapterVersion = "";
        if (adapterPresent) {
            adapterVersion = loaderProbe.readStaticField(spec.adapterMarkerClassName, spec.versionFieldName);
        }
        // Example: adapter missing and SDK present gives (false, true, false, "",
        // "adapter_not_packaged"); the SDK flag is still reported.
        if (!adapterPresent) {
            return new Capability(networkType, false, sdkPresent, false, adapterVersion,
                    REASON_ADAPTER_NOT_PACKAGED);
        }
        // Example: adapter present, SDK missing gives (true, false, false, version,
        // "sdk_not_packaged").
        if (!sdkPresent) {
            return new Capability(networkType, true, false, false, adapterVersion,
                    REASON_SDK_NOT_PACKAGED);
        }
        try {
            // For AD_TAP the vendor SDK name and the manager holder name are the same class, so
            // this probe repeats the SDK check.
            Class.forName(spec.managerHolderClassName, false, loaderProbe.classLoader);
        } catch (ClassNotFoundException | LinkageError | SecurityException ignored) {
            return new Capability(networkType, true, true, false, adapterVersion,
                    REASON_ENTRY_POINT_NOT_FOUND);
        }
        return new Capability(networkType, true, true, true, adapterVersion, REASON_AVAILABLE);
    }

    /**
     * The four getters return an empty string instead of null for a null or unsupported network.
     */
    public static String getAdapterMarkerClassName(AdNetworkType networkType) {
        NetworkSpec spec = getNetworkSpec(networkType);
        return spec == null ? "" : spec.adapterMarkerClassName;
    }

    public static String getManagerHolderClassName(AdNetworkType networkType) {
        NetworkSpec spec = getNetworkSpec(networkType);
        return spec == null ? "" : spec.managerHolderClassName;
    }

    public static String getAdapterPackageName(AdNetworkType networkType) {
        NetworkSpec spec = getNetworkSpec(networkType);
        return spec == null ? "" : spec.packageName;
    }

    public static String getVendorSdkClassName(AdNetworkType networkType) {
        NetworkSpec spec = getNetworkSpec(networkType);
        return spec == null ? "" : spec.vendorSdkClassName;
    }

    /**
     * Builds a fresh NetworkSpec on every call; null for null input and for enum constants not
     * listed below.
     */
    private static NetworkSpec getNetworkSpec(AdNetworkType networkType) {
        if (networkType == null) {
            return null;
        }
        switch (networkType) {
            case AD_TAP:
                // Arguments are package, adapter marker, version field, vendor SDK class and
                // manager holder; here the marker is the base SDK BuildConfig and the version
                // field is SDK_VERSION_NAME, unlike the optional adapters.
                return new NetworkSpec(
                        "com.tapsdk.tapad.lib_tapadadapter",
                        "com.tapsdk.tapad.BuildConfig",
                        "SDK_VERSION_NAME",
                        "com.tapsdk.tapad.lib_tapadadapter.TapTapADNManagerHolder",
                        "com.tapsdk.tapad.lib_tapadadapter.TapTapADNManagerHolder"
                );
            case AD_TT:
                return optionalNetworkSpec(
                        "com.tapsdk.tapad.lib_csjadapter",
                        "CSJ",
                        "com.bytedance.sdk.openadsdk.TTAdSdk"
                );
            case AD_GDT:
                return optionalNetworkSpec(
                        "com.tapsdk.tapad.lib_gdtadapter",
                        "GDT",
                        "com.qq.e.comm.managers.GDTAdSdk"
                );
            case AD_IQY:
                return optionalNetworkSpec(
                        "com.tapsdk.tapad.lib_iqyadapter",
                        "IQY",
                        "com.mcto.sspsdk.QySdk"
                );
            case AD_BD:
                return optionalNetworkSpec(
                        "com.tapsdk.tapad.lib_bdadapter",
                        "BD",
                        "com.baidu.mobads.sdk.api.AdSettings"
                );
            default:
                return null;
        }
    }

    /**
     * Example: ("com.tapsdk.tapad.lib_gdtadapter", "GDT", ...) gives marker
     * "com.tapsdk.tapad.lib_gdtadapter.BuildConfig", field "VERSION_NAME" and holder
     * "com.tapsdk.tapad.lib_gdtadapter.TapGDTManagerHolder".
     */
    private static NetworkSpec optionalNetworkSpec(String packageName,
                                                   String vendorShortName,
                                                   String vendorSdkClassName) {
        return new NetworkSpec(
                packageName,
                packageName + ".BuildConfig",
                "VERSION_NAME",
                vendorSdkClassName,
                packageName + ".Tap" + vendorShortName + "ManagerHolder"
        );
    }

    /**
     * Fully qualified class names to probe for one network, plus the name of the static field that
     * holds the adapter version.
     */
    public static final class NetworkSpec {
        public final String packageName;
        public final String adapterMarkerClassName;
        public final String versionFieldName;
        public final String vendorSdkClassName;
        public final String managerHolderClassName;

        public NetworkSpec(String packageName,
                           String adapterMarkerClassName,
                           String versionFieldName,
                           String vendorSdkClassName,
                           String managerHolderClassName) {
            this.packageName = packageName;
            this.adapterMarkerClassName = adapterMarkerClassName;
            this.versionFieldName = versionFieldName;
            this.vendorSdkClassName = vendorSdkClassName;
            this.managerHolderClassName = managerHolderClassName;
        }
    }

    /**
     * Marker type with no methods; detect reads the class loader through the ClassLoaderProbe
     * implementation.
     */
    public interface ClassProbe {
    }

    public static final class ClassLoaderProbe implements ClassProbe {
        public final ClassLoader classLoader;

        public ClassLoaderProbe(ClassLoader classLoader) {
            this.classLoader = classLoader;
        }

        /**
         * Returns the field value as a string, or an empty string if the class or public field is
         * missing, access fails, or the value is null.
         */
        public final String readStaticField(String className, String fieldName) {
            try {
                // getField finds public fields only, including inherited ones; reading a static
                // field through reflection initializes its class, unlike the forName probes above.
                Field field = Class.forName(className, false, classLoader).getField(fieldName);
                Object value = field.get(null);
                return value == null ? "" : String.valueOf(value);
            } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
                return "";
            }
        }
    }
}
