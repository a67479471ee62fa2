// Stand-in for the second ad provider's (Audience Network) Ad type.
package com.facebook.ads;

public interface Ad {
}
