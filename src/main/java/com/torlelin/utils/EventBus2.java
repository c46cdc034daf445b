/*
 * Sends posted objects to subscriber methods of registered objects, matching on the message's
 * runtime type and holding each object only weakly. register gets the object's methods from a
 * per-class cache, groups them by first parameter type and adds them to one static map. post
 * delivers to every group whose type the message is an instance of and drops subscribers whose
 * object has been collected.
 */
package com.torlelin.utils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class EventBus2 {

    /**
     * The copy-on-write sets let dispatch iterate while other threads register or prune.
     */
    private static ConcurrentHashMap<Class<?>, CopyOnWriteArraySet<WeakSubscriber>> subscribersByType =  new ConcurrentHashMap<>();


    public static void register(Object target){
        for (Map.Entry<Class<?>,Collection<WeakSubscriber>> map : findAllSubscribers(target).asMap().entrySet()){
            Class<?> type = map.getKey();
            Collection<WeakSubscriber> triggers = map.getValue();
            subscribersByType.computeIfAbsent(type, c->new CopyOnWriteArraySet<>()).addAll(triggers);
       }
    }

    public static void post(Object msg){
        for (Map.Entry<Class<?>, CopyOnWriteArraySet<WeakSubscriber>> subscriberEntry : subscribersByType.entrySet()){
            // Supertypes match too: a subscriber on Number receives an Integer, and one on Object
            // receives every message.
            if (subscriberEntry.getKey().isAssignableFrom(msg.getClass())){
                dispatch(subscriberEntry.getValue(), msg);
            }
        }
    }

    private static void dispatch(CopyOnWriteArraySet<WeakSubscriber> subscribers, Object msg){
        List<WeakSubscriber> toRemove = new LinkedList<>();
        for (WeakSubscriber s : subscribers){
            if (!s.deliver(msg)){
                toRemove.add(s);
            }
        }
        subscribers.removeAll(toRemove);
    }
    private static Multimap<Class<?>, WeakSubscriber> findAllSubscribers(Object listener){
        SetMultimap<Class<?>, WeakSubscriber> methodsInListener = HashMultimap.create();
        Class<?> clazz = listener.getClass();
        for (Method method : getSubscriberMethods(clazz)){
            Class<?>[] params = method.getParameterTypes();
            // A new WeakSubscriber is made per registration and it keeps identity equality, so
            // registering the same object twice delivers each message to it twice.
            WeakSubscriber target = new WeakSubscriber(method, listener);
            methodsInListener.put(params[0], target);
        }
        return methodsInListener;
    }

    private static ImmutableList<Method> getSubscriberMethods(Class<?> clazz) {
        return subscriberMethodCache.getUnchecked(clazz);
    }

    private static final LoadingCache<Class<?>, ImmutableList<Method>> subscriberMethodCache =
            CacheBuilder.newBuilder().weakKeys().build(new SubscriberMethodLoader());

}
