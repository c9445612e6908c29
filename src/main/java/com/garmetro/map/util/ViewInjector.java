package com.garmetro.map.util;

import android.app.Activity;

import java.lang.reflect.Field;

/**
 * Binds @ViewInject: sets the activity's content view from the class annotation, then puts the
 * view of each annotated field's id into the field of target.
 */
public final class ViewInjector {

    public static void inject(Object target, Activity activity) {
        ViewInject layout = target.getClass().getAnnotation(ViewInject.class);
        if (layout != null) {
            activity.setContentView(layout.value());
        }
        for (Field field : target.getClass().getDeclaredFields()) {
            ViewInject inject = field.getAnnotation(ViewInject.class);
            if (inject == null) continue;
            try {
                field.setAccessible(true);
                field.set(target, activity.findViewById(inject.value()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
