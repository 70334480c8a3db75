/*
 * Creates a Typeface from one font family by calling Typeface's createFromFamiliesWithDefault
 * through reflection, using the family class and method handle held in fields of the
 * TypefaceFactory base.
 */
package com.alvolor.helpchatter;

import android.graphics.Typeface;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectTypefaceFactory extends TypefaceFactory{
    @Override
    public Typeface createTypeface(Object fontFamily) {
        try {
            // The target takes an array of families, so the single family goes into a one-element
            // array; reflection failures surface as RuntimeException.
            Object familyArray = Array.newInstance(fontFamilyClass, 1);
            Array.set(familyArray, 0, fontFamily);
            return (Typeface)createFromFamiliesMethod.invoke(null, familyArray,"sans-serif", -1, -1);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Method getCreateMethod(Class<?> familyClass) throws NoSuchMethodException {
        // The array parameter type comes from a one-element array instance, and setAccessible lets
        // invoke reach the method even when it is not public.
        Method result = Typeface.class.getDeclaredMethod(
                "createFromFamiliesWithDefault",
                Array.newInstance(familyClass, 1).getClass(),
                String.class,
                int.class, int.class);
        result.setAccessible(true);
        return result;
    }
}
