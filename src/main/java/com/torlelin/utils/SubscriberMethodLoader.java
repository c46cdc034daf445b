package com.torlelin.utils;

import com.google.common.cache.CacheLoader;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.Subscribe;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Finds the one-parameter methods marked {@link Subscribe} of a class and its superclasses,
 * for {@link EventBus2}'s method cache.
 */
class SubscriberMethodLoader extends CacheLoader<Class<?>, ImmutableList<Method>> {

    @Override
    public ImmutableList<Method> load(Class<?> clazz) {
        ImmutableList.Builder<Method> methods = ImmutableList.builder();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1 && !method.isSynthetic()
                        && seen.add(method.getName() + method.getParameterTypes()[0].getName())) {
                    method.setAccessible(true);
                    methods.add(method);
                }
            }
        }
        return methods.build();
    }
}
