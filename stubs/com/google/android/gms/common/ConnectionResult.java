// Stand-in for Play services' ConnectionResult (com.google.android.gms.common): the Play services AAR needs the
// Play services app on a device. The stand-in client never fails to connect, so none is ever made.
package com.google.android.gms.common;

public class ConnectionResult {
}
