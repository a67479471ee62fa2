// Stand-in for the second ad provider's (Audience Network) AdError.
package com.facebook.ads;

public class AdError {
}
