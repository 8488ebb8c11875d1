/* Stand-in for the AdMarvel ad SDK's banner sizes (see AdMarvelUtils). */
package com.admarvel.android.ads;

public enum AdSize { HEIGHT_AUTO }
