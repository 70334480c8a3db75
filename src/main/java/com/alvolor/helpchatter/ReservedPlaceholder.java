/*
 * Declares a final class that has no fields, methods or constructors of its own.
 */
package com.alvolor.helpchatter;

public final class ReservedPlaceholder {
}
