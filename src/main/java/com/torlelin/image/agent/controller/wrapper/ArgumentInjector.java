/*
 * A field callback that copies the arguments held by a command handler into the annotated fields
 * of a target object, matching each field to an argument by its declared index.
 */
package com.torlelin.image.agent.controller.wrapper;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

class ArgumentInjector implements ReflectionUtils.FieldCallback {
    final Object target;
    final CommandHandler owner;

    ArgumentInjector(CommandHandler owner, Object target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public void doWith(Field field) {
        if (field.isAnnotationPresent(ArgumentIndex.class)) {
            int index = field.getAnnotation(ArgumentIndex.class).value();
            // An index at or past the argument count is skipped, so the field keeps its current
            // value and getOriginalArg never throws here.
            if (owner.getArgCount() > index) {
                //lets set it:
                Object o = owner.getOriginalArg(index);
                // Private fields must be made accessible before Spring can set them reflectively.
                ReflectionUtils.makeAccessible(field);
                ReflectionUtils.setField(field, target, o);
            }
        }
    }
}
