package com.alvolor.helpchatter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list built from the given items; the billing code passes it wherever a List is taken.
 */
public class CollectionUtils<E> extends ArrayList<E>
{
    @SafeVarargs
    public static <E> CollectionUtils<E> of(E... items)
    {
        final CollectionUtils<E> list = new CollectionUtils<>();
        list.addAll(Arrays.asList(items));
        return list;
    }
}
