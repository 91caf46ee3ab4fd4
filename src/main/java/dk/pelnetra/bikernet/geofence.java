/*
 * Holds one geofence's position, radius, label, and arrival and departure message and phone, all
 * as strings, with entry and exit flags that start false.
 */
package dk.pelnetra.bikernet;

class geofence {
    String      id;
    String      lat;
    String      lon;
    String      radius;
    String      label;
    String      arr_message;
    String      arr_phone;
    String      dep_message;
    String      dep_phone;
    String      TAG = "Geofence";

    boolean     hasEntered = false;
    boolean     hasLeft    = false;
}
