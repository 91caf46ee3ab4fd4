// Stand-in for Google Play services' GeofencingClient (not on Maven Central). The app checks its
// fences itself and calls nothing on it.
package com.google.android.gms.location;

/**
 * Unlike Play services' client, this has no methods.
 */
public class GeofencingClient {
}
