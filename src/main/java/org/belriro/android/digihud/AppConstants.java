/*
 * Declares a final class with no members.
 */
package org.belriro.android.digihud;

public final class AppConstants
{
}
