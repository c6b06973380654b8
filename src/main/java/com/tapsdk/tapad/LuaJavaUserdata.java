/*
 * Wraps a Java object as Lua userdata so scripts can read and write its fields directly. Both
 * accessors build classInfo from the wrapped object's class on first use and consult it first.
 * Keys it cannot resolve fall back to the default LuaUserdata behaviour, and get also exposes the
 * class's public member classes by their simple name.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.group.lua.vm2.LuaError;
import com.tapsdk.tapad.group.lua.vm2.LuaUserdata;
import com.tapsdk.tapad.group.lua.vm2.LuaValue;
import com.tapsdk.tapad.group.lua.vm2.lib.jse.CoerceJavaToLua;
import com.tapsdk.tapad.group.lua.vm2.lib.jse.CoerceLuaToJava;

import java.lang.reflect.Field;
import java.util.HashMap;

public class LuaJavaUserdata extends LuaUserdata {

    public com.tapsdk.tapad.group.lua.vm2.lib.jse.a classInfo;

    public LuaJavaUserdata(Object instance) {
        super(instance);
    }

    /**
     * A matching field is assigned after the Lua value is coerced to the field's Java type. A
     * reflective or coercion failure reaches Lua as a LuaError. Keys with no field go to the
     * ordinary userdata set.
     */
    @Override
    public final void set(LuaValue key, LuaValue value) {
        if (this.classInfo == null) {
            this.classInfo = com.tapsdk.tapad.group.lua.vm2.lib.jse.a.a(m_instance.getClass());
        }
        Field field = this.classInfo.a(key);
        if (field != null) {
            try {
                field.set(m_instance, CoerceLuaToJava.coerce(value, field.getType()));
                return;
            } catch (Exception e) {
                throw new LuaError(e);
            }
        }
        super.set(key, value);
    }

    /**
     * Lookup order: a field's value coerced to Lua, then the result of classInfo.b(key), then a
     * public member class, and finally the default userdata get.
     */
    @Override
    public final LuaValue get(LuaValue key) {
        if (this.classInfo == null) {
            this.classInfo = com.tapsdk.tapad.group.lua.vm2.lib.jse.a.a(m_instance.getClass());
        }
        Field field = this.classInfo.a(key);
        if (field != null) {
            try {
                return CoerceJavaToLua.coerce(field.get(m_instance));
            } catch (Exception e) {
                throw new LuaError(e);
            }
        }
        LuaValue value = this.classInfo.b(key);
        if (value != null) {
            return value;
        }
        com.tapsdk.tapad.group.lua.vm2.lib.jse.a info = this.classInfo;
        // The member-class map is built only once and stored in d_2 on the classInfo object, so
        // later lookups reuse it.
        if (info.d_2 == null) {
            // index the public member classes by their simple name
            HashMap innerClasses = new HashMap();
            Class[] classes = ((Class) info.m_instance).getClasses();
            for (int i = 0; i < classes.length; i++) {
                Class innerClass = classes[i];
                String name = innerClass.getName();
                // The key is the text after the last '$' or '.', whichever comes later. For
                // example, "pkg.Outer$Inner" gives "Inner".
                innerClasses.put(LuaValue.valueOf(name.substring(Math.max(name.lastIndexOf('$'), name.lastIndexOf('.')) + 1)), innerClass);
            }
            info.d_2 = innerClasses;
        }
        Class innerClass = (Class) info.d_2.get(key);
        if (innerClass != null) {
            return com.tapsdk.tapad.group.lua.vm2.lib.jse.a.a(innerClass);
        }
        return super.get(key);
    }
}
