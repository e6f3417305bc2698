/*
 * Declares an empty class with no fields or methods.
 */
package com.evsabex.android.TaxiApplication.Util;

public class ServerLocation {
}
