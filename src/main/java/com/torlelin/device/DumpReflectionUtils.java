/*
 * Walks a class and its superclasses with reflection and collects their non-public methods into
 * one JSON array.
 */
package com.torlelin.device;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prints the non-public methods of AndroidDeviceController and its superclasses as a JSON array of
 * objects with mn (name), r (return type) and p (parameter types).
 */
public class DumpReflectionUtils {
    public static void main(String... args) {
        PrintStream out = System.out;

        JSONArray methods = new JSONArray();
        int methodCount = 0;

        Class curClass = AndroidDeviceController.class;
        // Climbs the superclass chain and stops before Object, so methods that Object declares are
        // never listed.
        while (curClass != null && !curClass.getName().equals("java.lang.Object")) {
            Method[] cm = curClass.getDeclaredMethods();

            for (int i=0; i<cm.length; ++i) {
                Method method = cm[i];

                // Methods whose names contain "$" are left out of the dump.
                if (method.getName().indexOf("$") >= 0) {
                    continue;
                }
                int mod = method.getModifiers();

                // skip public methods
                if ((mod & Modifier.PUBLIC) > 0) {
                    continue;
                }

                JSONObject json = new JSONObject();
                json.put("mn", method.getName());
                Class retClass = method.getReturnType();
                // A void method reports "void" here through the primitive class name.
                json.put("r", retClass != null ? retClass.getName() : "void");

                Class[] params = method.getParameterTypes();

                JSONArray pjson = new JSONArray();
                for (int j=0; j<params.length; ++j) {
                    pjson.put(j, params[j].getName());
                }

                json.put("p", pjson);

                // One counter runs across all classes, so entries from superclasses follow the
                // subclass's entries with no gaps in the array indexes.
                methods.put(methodCount, json);
                methodCount++;
            }

            // Moves up to the superclass for the next pass of the loop.
            curClass = ((Class)curClass.getGenericSuperclass());
        }

        out.println(methods.toString());
    }


}
