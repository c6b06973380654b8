/*
 * Resolves a typed setting by key, first from ConfigStore for String, Integer, Long or Boolean
 * types, then from ExperimentStore under an "exp_" prefix when an app context is set. The caller's
 * default comes back on a null key, a missing context, a caught exception or no hit.
 */
package com.tapsdk.tapad;

@Deprecated
public final class ExperimentConfig {
    public static final class SingletonHolder {
        public static final ExperimentConfig INSTANCE = new ExperimentConfig();
    }

    public ExperimentConfig() {
        ExperimentStore.getInstance();
    }

    public static ExperimentConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }
    public static Object getValue(String key, Class<?>type, Object defaultValue) {
        if (key == null) return defaultValue;
        // 在 ConfigStore 中找到的话，处理后返回
        ConfigStore configStore = ConfigStore.getInstance();
        boolean containsKey;
        // Only the membership test holds the entries lock; the later get does not.
        synchronized (configStore.entries) {
            containsKey = configStore.entries.containsKey(key);
        }
        // For any other type, a present key still falls through to the experiment lookup.
        if (containsKey && (type == String.class || type == Integer.class || type == Long.class || type == Boolean.class)) {
            ConfigValue configValue;
            if (type == String.class){
                // defaultValue must be null or of the requested type, or this cast throws outside
                // the try below.
                configValue = ConfigValue.of(key, (String) defaultValue);
            }else if (type == Integer.class){
                configValue = ConfigValue.of(key, (Integer) defaultValue);
            }else if (type == Long.class){
                configValue = ConfigValue.of(key, (Long) defaultValue);
            }else if (type == Boolean.class){
                configValue = ConfigValue.of(key, (Boolean) defaultValue);
            }else{
                return defaultValue;
            }
            defaultValue = type.cast(configStore.get(configValue));
            return defaultValue;
        }
        // 在 ExperimentStore 中找到的话（此方法处理完毕后直接返回内部 else 分支的 defaultValue）
        if (AppContextHolder.context == null) {
            return defaultValue;
        } else {
            try {
                // 添加前缀
                key = "exp_" + key;
                Object value = ExperimentStore.getInstance().getValue(
                        key, type, 1
                );
                if (value == null) {
                    value = ExperimentStore.getInstance().getValue(
                            key, type, 2
                    );
                    if (value != null) {
                        // A value found only with argument 2 is copied under argument 1, so the
                        // next call finds it on the first read.
                        ExperimentStore.getInstance().setValue(key, value, 1);
                    }
                }
                if (value != null) {
                    defaultValue = value;
                }
            } catch (IllegalStateException e) {
                e.getMessage();
                return defaultValue;
            } catch (Exception ignored) {}
            return defaultValue;
        }
    }
}
