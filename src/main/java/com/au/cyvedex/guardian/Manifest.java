/*
 * Exposes the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.au.cyvedex.guardian;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.au.cyvedex.guardian.permission.C2D_MESSAGE";
  }
}
