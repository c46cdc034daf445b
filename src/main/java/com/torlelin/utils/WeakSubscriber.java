/*
 * Binds a subscriber method to a weakly held target so registration doesn't keep the target alive.
 * deliver returns false once the target is collected, and EventBus2 uses that to prune it.
 */
package com.torlelin.utils;

import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class WeakSubscriber {

        private final Method method;

        private final WeakReference<Object> targetRef;

        public WeakSubscriber(Method method, Object target) {
            this.method = method;
            targetRef = new WeakReference<Object>(target);
        }

        public boolean deliver(Object msg) {
            Object target = targetRef.get();
            if (target != null) {
                invokeSubscriber(target, msg);
                return true;
            }
            return false;
        }

        void invokeSubscriber(Object target, Object event) {
            try {
                // A null event fails checkNotNull before the method is invoked.
                method.invoke(target, Preconditions.checkNotNull(event));
            } catch (IllegalArgumentException e) {
                throw new Error("Method rejected target/argument: " + event, e);
            } catch (IllegalAccessException e) {
                throw new Error("Method became inaccessible: " + event, e);
            } catch (InvocationTargetException e) {
                // Errors thrown by the subscriber are rethrown as they are; its exceptions are
                // wrapped in RuntimeException, while reflection failures become Error.
                if (e.getCause() instanceof Error) {
                    throw (Error) e.getCause();
                }
                throw new RuntimeException(e);
            }
        }
    }
