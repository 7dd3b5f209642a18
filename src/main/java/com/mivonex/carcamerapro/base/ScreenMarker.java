package com.mivonex.carcamerapro.base;

/**
 * Marker interface for screens
 */
public interface ScreenMarker {

}
