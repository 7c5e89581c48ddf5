// Stand-in for the MoPub SDK's Reflection utility (not served): calls a declared method, static or
// on an instance, by name and parameter types.
package com.mopub.common.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Reflection {

    public static class MethodBuilder {

        private final Object mInstance;
        private final String mMethodName;
        private Class<?> mClass;
        private boolean mAccessible;
        private final List<Class<?>> mParameterClasses = new ArrayList<>();
        private final List<Object> mParameters = new ArrayList<>();

        public MethodBuilder(Object instance, String methodName) {
            mInstance = instance;
            mMethodName = methodName;
            mClass = instance != null ? instance.getClass() : null;
        }

        public <T> MethodBuilder addParam(Class<T> clazz, T parameter) {
            mParameterClasses.add(clazz);
            mParameters.add(parameter);
            return this;
        }

        public MethodBuilder setAccessible() {
            mAccessible = true;
            return this;
        }

        public MethodBuilder setStatic(Class<?> clazz) {
            mClass = clazz;
            return this;
        }

        public Object execute() throws Exception {
            // Only mClass itself is searched, so a method declared in a superclass throws
            // NoSuchMethodException, while MoPub's MethodBuilder also walks up the superclasses.
            final Method method = mClass.getDeclaredMethod(mMethodName, mParameterClasses.toArray(new Class<?>[0]));
            if (mAccessible) {
                method.setAccessible(true);
            }
            return method.invoke(mInstance, mParameters.toArray());
        }
    }
}
