// Stand-in for the old Google AdMob SDK (com.google.ads), which no public registry serves.
package com.google.ads;

/**
 * Something that shows ads.
 */
public interface Ad {
}
