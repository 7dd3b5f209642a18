/*
 * Holds the view between attachView and detachView; outside that span view is null, so subclasses
 * must check it.
 */
package com.mivonex.carcamerapro.base;

import android.os.Bundle;

/**
 * Base class for all presenters
 */
public abstract class MvpPresenter<V extends MvpView> {

	protected V view;

	protected void attachView(V view) {
		this.view = view;
	}

	protected void detachView() {
		this.view = null;
	}

	public void restoreState(Bundle args) {}
}
