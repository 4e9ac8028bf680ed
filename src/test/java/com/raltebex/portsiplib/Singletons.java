package com.raltebex.portsiplib;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Clears the app's static singletons, as a new process would: each test gets a new Application. */
final class Singletons {
    static void reset() throws Exception {
        for (Class<?> c : new Class<?>[] {PhoneApp.class, PhoneConfigurationManager.class,
                PhoneNetworkManager.class, SIPServiceConnector.class}) {
            for (Field field : c.getDeclaredFields()) {
                // Static finals are skipped because Field.set throws on them even after
                // setAccessible.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    // Null cannot be stored in a primitive field, so int fields get 0 instead.
                    field.set(null, field.getType() == int.class ? (Object) 0 : null);
                }
            }
        }
    }
}
