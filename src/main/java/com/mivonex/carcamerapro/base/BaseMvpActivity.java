/*
 * Base activity that wires a layout, view binding, a presenter and per-screen lifecycle events
 * together. onCreate builds these in a fixed order, and the start, resume, pause and stop
 * callbacks each post the matching LifecycleEvent to the screen's dispatcher. It also supplies
 * dialog callbacks by tag.
 */
package com.mivonex.carcamerapro.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.base.dialog.DialogCallback;
import com.mivonex.carcamerapro.base.dialog.DialogHost;
import com.mivonex.carcamerapro.base.dialog.MessageDialogFragment;
import com.mivonex.carcamerapro.base.lifecycle.LifecycleEvent;

/**
 * Base class for MVP based activities.
 * This implementation requires Butter Knife
 */
public abstract class BaseMvpActivity<V extends MvpView, P extends MvpPresenter<V>> extends
		AppCompatActivity implements MvpView, ScreenMarker, DialogHost {

	protected P presenter;
	protected LifecycleHelper lifecycleHelper;

	private void initLifecycleHelper() {
		lifecycleHelper = new LifecycleHelper(this, getScreenTag());
	}

	private void initPresenter() {
		presenter = createPresenter();
		// The cast is not checked here, so the subclass must itself implement V for the presenter
		// to use it as that view.
		presenter.attachView((V) this);
		// Presenter state comes from the launching intent's extras, not from savedInstanceState,
		// and the extras may be null.
		presenter.restoreState(getIntent().getExtras());
	}

	@Override
	public final DialogCallback findCallback(String tag) {
		// The message_dialog tag is reserved for the default callback; any other tag goes to
		// createCallback, whose null result makes the dialog ignore the click.
		if (tag.equals("message_dialog"))
			return new DefaultDialogCallback();
		return createCallback(tag);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before ButterKnife binds its views.
		setContentView(getLayoutResId());
		ButterKnife.bind(this);
		initLifecycleHelper();
		initPresenter();
		initState(savedInstanceState);

		// Only a fresh launch reaches onFirstLaunch; recreation with saved state skips it.
		if (savedInstanceState == null)
			onFirstLaunch();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		presenter.detachView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		lifecycleHelper.getDispatcher().post(LifecycleEvent.PAUSE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setTitle(getTitleResId());
		lifecycleHelper.getDispatcher().post(LifecycleEvent.RESUME);
	}

	@Override
	protected void onStart() {
		super.onStart();
		lifecycleHelper.getDispatcher().post(LifecycleEvent.START);
	}

	@Override
	protected void onStop() {
		super.onStop();
		lifecycleHelper.getDispatcher().post(LifecycleEvent.STOP);
	}

	public String getScreenTag() {
		return "Activity: " + getClass().getSimpleName();
	}

	protected void initState(Bundle savedInstanceState) {}

	protected DialogCallback createCallback(String tag) {return null;}

	protected abstract P createPresenter();

	protected abstract int getLayoutResId();

	protected int getTitleResId() {
		return R.string.app_name;
	}

	protected void onFirstLaunch() {

	}

	private class DefaultDialogCallback implements DialogCallback {
		@Override
		public void onPositiveClick(MessageDialogFragment dialog) {
			dialog.dismiss();
		}

		@Override
		public void onNegativeClick(MessageDialogFragment dialog) {}
	}
}
