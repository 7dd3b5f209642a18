package com.mivonex.carcamerapro.base;

/**
 * Base interface for MVP views
 */
public interface MvpView {
}
