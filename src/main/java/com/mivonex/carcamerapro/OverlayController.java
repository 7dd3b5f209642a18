/*
 * Builds the recording screen's overlay and keeps it in step with PreviewService. prepareLayout
 * inflates the overlay and prepareViews binds its views and click handlers; those handlers write
 * the chosen resolution, white balance, focus, frame rate, timelapse, map, GPS and microphone
 * settings into service fields and then ask the service to apply them. buildOptionViews fills the
 * option rows from the lists the service reports, and refreshButtons copies the current service
 * settings onto the main buttons, so both expect prepareLayout to have run first. The shutter
 * handler starts recording after a free-space check and holds back a stop until 2.5 s of footage
 * exist, while status setters update the battery, GPS, speed and remaining-time readouts. Once
 * collectMainButtons has run, animateViewsOnRotate turns the controls with the device; the
 * first-run tutorial pages and the rotary-recording tutorial disable the main buttons while shown
 * and store their completion in PreferenceStore.
 */
package com.mivonex.carcamerapro;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.MapFragment;
import com.google.android.material.snackbar.Snackbar;
import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.analytics.Analytics;
import com.mivonex.carcamerapro.timelapse.TimelapseMode;
import com.mivonex.carcamerapro.util.AnimatorAdapter;
import com.mivonex.carcamerapro.util.AppUtils;
import com.mivonex.carcamerapro.util.CameraHelper;
import com.mivonex.carcamerapro.util.EndAnimatorListener;
import com.mivonex.carcamerapro.util.ErrorLogger;
import com.mivonex.carcamerapro.util.PreferenceStore;
import com.mivonex.carcamerapro.util.RecordingFiles;
import com.mivonex.carcamerapro.util.StartAnimatorListener;
import com.mivonex.carcamerapro.util.TimeCode;
import com.mivonex.carcamerapro.recordHistory.RecordHistoryActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class OverlayController
{
    /**
     * Supplies resources, strings, the layout inflater, window metrics and the PreferenceStore
     * context; a few methods check it for null, but the view-building code uses it directly.
     */
    private CarCameraActivity activity;
    /**
     * Holds the camera and recording state that the click handlers read and change; many handlers
     * dereference it without a null check, so it has to be set before prepareLayout runs.
     */
    private PreviewService service;

    /**
     * Assigned only on the Lollipop-and-later path of prepareLayout and null on older releases;
     * release and removePreviewViews use that null to tell which path placed the overlay.
     */
    WindowManager windowManager;
    /**
     * Built by AppUtils.createOverlayLayoutParams, with gravity then forced to top-left so the
     * overlay window is positioned from the screen's top-left corner.
     */
    WindowManager.LayoutParams windowLayoutParams;
    /**
     * Root of the inflated overlay_layout, replaced on every prepareLayout call; the tutorial and
     * maintain/delete lookups, the texture container lookup and the snackbar all go through it.
     */
    FrameLayout overlayView;
    /**
     * Created only when prepareLayout asks for a new texture; otherwise the previous instance is
     * kept. prepareViews sets its click listener either way, so the first prepareLayout call must
     * pass true or that listener call has no texture to act on.
     */
    TextureView previewTexture;

    /**
     * Not assigned in this class; before Lollipop the overlay is placed inside it, and
     * removePreviewViews empties it when no window manager was used.
     */
    FrameLayout previewContainer;
    /**
     * Parent of the preview texture inside the overlay; map modes 6 to 9 scale and shift this
     * container to leave room for the map, and resetMapScale undoes that.
     */
    private FrameLayout floatingPreviewLayout;
    /**
     * Found through the activity's framework FragmentManager by its layout id, which is why the
     * cast is to android MapFragment rather than a support class.
     */
    MapFragment mapFragment;

    /**
     * Layer over the preview whose click handler toggles keeping or deleting the current rotary
     * recording; showMaintainOrDeleteIcon makes it visible, and the rotary tutorial tints it while
     * it runs.
     */
    private ViewGroup touchLayout;
    private LinearLayout recordedTimeLayout;
    TextView statusTimeRecordedTextView;
    private TextView currentSpeedTextView;
    private TextView latitudeTextView;
    private TextView longitudeTextView;
    private TextView altitudeTextView;
    private TextView bearingTextView;
    private ViewGroup gpsDataHeadersLayout;
    private ViewGroup gpsDataValuesLayout;
    private LinearLayout resolutionOptionsLayout;
    private LinearLayout whitebalanceOptionsLayout;
    private LinearLayout focusOptionsLayout;
    private LinearLayout timelapseOptionsTopLayout;
    private LinearLayout timelapseOptionsBottomLayout;
    private LinearLayout fpsOptionsLayout;
    private LinearLayout mapOptionsTopLayout;
    private LinearLayout mapOptionsBottomLayout;

    private ImageTextView resolutionButton;
    private ImageTextView whitebalanceButton;
    private ImageTextView focusButton;
    private ImageTextView timelapseButton;
    private ImageTextView fpsButton;
    private ImageTextView gpsButton;
    private ImageTextView mapButton;
    private CustomImageView microphoneButton;
    private CustomImageView recordHistoryButton;
    private CustomImageView settingsButton;
    private ShutterButton shutterButton;

    private LinearLayout mapFragmentLayout;
    private TextView remainingHoursTextView;
    private TextView remainingHoursLabelTextView;
    private TextView remainingMinTextView;
    private TextView remainingMinLabelTextView;
    private TextView remainingSecTextView;
    private TextView remainingSecLabelTextView;
    private CustomImageView gpsStatusImageView;
    private CustomImageView batteryStatusImageView;
    private TextView batteryStatusTextView;
    private TextView batteryPercentTextView;
    private TextView batteryTemperatureTextView;
    private TextView batteryDegreesTextView;
    /**
     * Persistent icon for the current keep (check) or delete choice; the two image views below sit
     * inside the short-lived flash layouts that animateMaintainFile and animateDeleteFile fade in
     * and out.
     */
    private ImageView maintainOrDeleteImageView;
    private ImageView maintainFileImageView;
    private ImageView deleteFileImageView;

    /**
     * Each tutorial page layout is assigned by its setup method and read by its show method, so
     * startTutorial sets up all six pages before showing the first.
     */
    private ViewGroup tutorialPage0Layout;
    private ViewGroup tutorialPage1Layout;
    private ViewGroup tutorialPage2Layout;
    private ViewGroup tutorialPage3Layout;
    private ViewGroup tutorialPage4Layout;
    private ViewGroup tutorialPage5Layout;
    private ViewGroup tutorialRotaryRecordingLayout;
    private ViewGroup maintainFileLayout;
    private ViewGroup deleteFileLayout;
    /**
     * In-overlay text view that showToastRotated positions and rotates to match the controls and
     * hides again after 1.5 s.
     */
    private TextView toastTextView;

    private ImageView rotaryHandImageView;
    /**
     * Views turned by animateViewsOnRotate. collectMainButtons puts resolutionButton first, and
     * getButtonsRotation reads index 0 as the current control rotation.
     */
    private ArrayList<View> mainButtons;
    /**
     * One list per option row, filled with the buttons made by the matching build method;
     * animateViewsOnRotate checks only the first element's rotation to decide whether a list still
     * needs turning.
     */
    private ArrayList<View> resolutionViews;
    private ArrayList<View> whitebalanceViews;
    private ArrayList<View> focusViews;
    private ArrayList<View> timelapseViews;
    private ArrayList<View> fpsViews;
    private ArrayList<View> mapViews;

    /**
     * False until setPremiumUnlocked runs. While false, the timelapse, GPS and map buttons show a
     * rotated toast instead of acting.
     */
    private boolean premiumUnlocked;
    /**
     * Starts false, so animateViewsOnRotate does nothing until collectMainButtons sets it;
     * rotationListener clears it while a rotation animation runs.
     */
    private boolean rotationFinished;
    /**
     * Flips after each hand cycle of the rotary tutorial so the keep and delete flashes alternate.
     */
    private boolean rotaryTutorialToggled;
    /**
     * Set when the settings screen or the record history activity is opened from the overlay;
     * nothing in this class clears it.
     */
    boolean settingsOpened = false;

    /**
     * Stores the two collaborators and nothing else; no view exists until prepareLayout inflates
     * the overlay, so methods that touch views need that call first.
     */
    OverlayController(CarCameraActivity activity, PreviewService service)
    {
        this.activity = activity;
        this.service = service;
    }

    /**
     * Each row is null-checked so this can run before prepareViews has bound the rows. isShown is
     * true only when the row and all its ancestors are visible, so a row already hidden through a
     * hidden parent is left alone. INVISIBLE, not GONE, keeps each row's space in the layout.
     */
    void hideOptionLayouts()
    {
        if (resolutionOptionsLayout != null && resolutionOptionsLayout.isShown())
        {
            resolutionOptionsLayout.setVisibility(View.INVISIBLE);
        }
        if (whitebalanceOptionsLayout != null && whitebalanceOptionsLayout.isShown())
        {
            whitebalanceOptionsLayout.setVisibility(View.INVISIBLE);
        }
        if (focusOptionsLayout != null && focusOptionsLayout.isShown())
        {
            focusOptionsLayout.setVisibility(View.INVISIBLE);
        }
        if (timelapseOptionsTopLayout != null && timelapseOptionsTopLayout.isShown())
        {
            timelapseOptionsTopLayout.setVisibility(View.INVISIBLE);
        }
        if (timelapseOptionsBottomLayout != null && timelapseOptionsBottomLayout.isShown())
        {
            timelapseOptionsBottomLayout.setVisibility(View.INVISIBLE);
        }
        if (fpsOptionsLayout != null && fpsOptionsLayout.isShown())
        {
            fpsOptionsLayout.setVisibility(View.INVISIBLE);
        }
        if (mapOptionsTopLayout != null && mapOptionsTopLayout.isShown())
        {
            mapOptionsTopLayout.setVisibility(View.INVISIBLE);
        }
        if (mapOptionsBottomLayout != null && mapOptionsBottomLayout.isShown())
        {
            mapOptionsBottomLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Every page is set up before the first is shown because each page's next and previous
     * handlers call the neighbouring show methods, which read the layout fields the setup methods
     * assign. showTutorialPage0 disables the main buttons; skip on page 0 or next on page 5
     * enables them again.
     */
    void startTutorial()
    {
        setupTutorialPage0();
        setupTutorialPage1();
        setupTutorialPage2();
        setupTutorialPage3();
        setupTutorialPage4();
        setupTutorialPage5();
        showTutorialPage0();
    }

    /**
     * Setup wires the tutorial's next button; the fade-in started by the show method then starts
     * the looping hand animation.
     */
    void startRotaryRecordingTutorial()
    {
        setupRotaryRecordingTutorial();
        showRotaryRecordingTutorial();
    }

    /**
     * Copies the service's current settings onto the main buttons. Mode 10 is the map-off case of
     * applyMapPreset, so for any other mode the map is sized 500 ms later on the UI thread rather
     * than during this call. collectMainButtons runs last, which also lets rotation animations
     * start from then on.
     */
    void refreshButtons()
    {
        setResolutionButton(resolutionButton, service.camcorderProfile);
        setWhitebalanceButton(whitebalanceButton, service.whiteBalance);
        setFocusButton(focusButton, service.focusMode);
        setTimelapseButton(service.fpsRange, service.timelapseInterval);
        setFpsButton(service.fpsRange);
        initGpsViews();
        setMapButton(mapButton, service.mapMode);
        if (service.mapMode != 10)
        {
            AppUtils.runDelayedOnUiThread(activity, 500, new AppUtils.DelayedCallback()
            {
                @Override
                public void run()
                {
                    applyMapPreset(service.mapMode);
                }
            });
        }
        collectMainButtons();
    }

    /**
     * The remaining time is computed without audio when the microphone is off or timelapse is on.
     */
    void refreshRemainingTime()
    {
        // fpsRange holds frames per second times 1000 and the division by 1000 is integer
        // division, so 29970 becomes 29. With fpsRange[1] at 30000 and timelapseInterval 5 the
        // interval is 30 / 5 = 6; with no timelapse interval it stays 0.
        float interval = 0;
        if (service.timelapseInterval > 0)
        {
            interval = (service.fpsRange[1]/1000)/service.timelapseInterval;
        }
        setRemainingTime(service.camcorderProfile, !service.useMicrophone || service.timelapseEnabled, interval);
    }

    /**
     * Rebuilds the option rows from the lists the service reports. Without a service only the map
     * row is built, because its buttons are fixed. The timelapse row is skipped when the service
     * has no timelapse modes object.
     */
    void buildOptionViews()
    {
        if(service != null)
        {
        	buildResolutionViews(service.camcorderProfiles);
        	buildWhitebalanceViews(service.whiteBalanceModes);
        	buildFocusViews(service.focusModes);
            if(service.getTimelapseModes()!=null)
            {
            	// The modes are filtered against the service's current preview fps range inside
            	// buildTimelapseViews.
            	buildTimelapseViews(service.getTimelapseModes().getModes(activity), service.fpsRange);
            }
        	buildFpsViews(service.fpsRanges);
        }
        // buildMapViews reads microphoneButton and the map rows, so prepareViews must have bound
        // them.
        buildMapViews();
    }

	/**
	 * Same effect as tapping the map-off button: icon id 0 selects the text path in
	 * applyMapOption, mode 10 hides the map and restores the preview scale, and service.mapMode
	 * becomes 10.
	 */
	void resetMap()
	{
		applyMapOption(0, 10, activity.getString(R.string.button_map), activity.getString(R.string.button_map_off));
	}

	/**
	 * Counterpart of hideGpsData, which uses GONE; making the rows VISIBLE gives them their space
	 * in the layout again.
	 */
	void showGpsData()
	{
		gpsDataHeadersLayout.setVisibility(View.VISIBLE);
		gpsDataValuesLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * The overlay is the snackbar's parent, so the message appears inside the overlay window;
	 * 10000 is a custom duration in milliseconds. The message view is found by the Material
	 * snackbar_text id and drawn bold in the battery warning colour. Nothing happens when activity
	 * is null, but the overlay must already exist.
	 */
	void showBatteryTemperatureWarning()
	{
		if(activity!=null)
		{
			Snackbar snackbar = Snackbar.make(overlayView, R.string.toast_battery_temperature_too_high, 10000);
			View mView = snackbar.getView();
			TextView mTextView = mView.findViewById(R.id.snackbar_text);
			mTextView.setTextColor(ContextCompat.getColor(activity, R.color.battery_temp_red_color));
			mTextView.setTypeface(null, Typeface.BOLD);
			snackbar.show();
		}
	}

	void showSpeed()
	{
		currentSpeedTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * Restores the main buttons hidden by hideButtons; mapButton is shown here too, although
	 * hideButtons leaves it alone and hideMapButton hides it separately.
	 */
	public void showButtons()
	{
		resolutionButton.setVisibility(View.VISIBLE);
		whitebalanceButton.setVisibility(View.VISIBLE);
		focusButton.setVisibility(View.VISIBLE);
		timelapseButton.setVisibility(View.VISIBLE);
		fpsButton.setVisibility(View.VISIBLE);
		gpsButton.setVisibility(View.VISIBLE);
		recordHistoryButton.setVisibility(View.VISIBLE);
		microphoneButton.setVisibility(View.VISIBLE);
		settingsButton.setVisibility(View.VISIBLE);
        mapButton.setVisibility(View.VISIBLE);
	}

	public void showRecordButton()
	{
		ErrorLogger.log("Transition to record button");
		shutterButton.animateToIdle();
	}

	public void showStopButton()
	{
		ErrorLogger.log("Transition to stop button");
		shutterButton.animateToRecording();
	}

	/**
	 * Blocks the main controls, the shutter included, while a tutorial covers the screen;
	 * enableButtons reverses exactly this set.
	 */
	private void disableButtons()
	{
		resolutionButton.setEnabled(false);
		whitebalanceButton.setEnabled(false);
		focusButton.setEnabled(false);
		timelapseButton.setEnabled(false);
		fpsButton.setEnabled(false);
		gpsButton.setEnabled(false);
		recordHistoryButton.setEnabled(false);
		microphoneButton.setEnabled(false);
		settingsButton.setEnabled(false);
		mapButton.setEnabled(false);
		shutterButton.setEnabled(false);
	}

	private void enableButtons()
	{
		resolutionButton.setEnabled(true);
		whitebalanceButton.setEnabled(true);
		focusButton.setEnabled(true);
		timelapseButton.setEnabled(true);
		fpsButton.setEnabled(true);
		gpsButton.setEnabled(true);
		recordHistoryButton.setEnabled(true);
		microphoneButton.setEnabled(true);
		settingsButton.setEnabled(true);
		mapButton.setEnabled(true);
		shutterButton.setEnabled(true);
	}

	private void hideMap()
	{
		mapFragmentLayout.setVisibility(View.GONE);
	}

	/**
	 * Called from the timelapse setup button in the bottom row; only that row is hidden before the
	 * service opens its setup dialog.
	 */
	private void openTimelapseSetup()
	{
		timelapseOptionsBottomLayout.setVisibility(View.INVISIBLE);
		service.showTimelapseSetupDialog();
	}

	// Blocks new rotation animations while one is still running
	private final Animator.AnimatorListener rotationListener = new Animator.AnimatorListener()
	{
		// One listener serves every rotating view, so the first animation that ends or is
		// cancelled sets the flag back to true even while other views are still turning.
		@Override
        public void onAnimationStart(Animator animation)
		{
			rotationFinished = false;
		}

		@Override
        public void onAnimationEnd(Animator animation)
		{
			rotationFinished = true;
		}

		@Override
        public void onAnimationCancel(Animator animation)
		{
			rotationFinished = true;
		}

		@Override
        public void onAnimationRepeat(Animator animation)
		{
			rotationFinished = true;
		}
	};

	/**
	 * Returns resolutionButton's rotation because collectMainButtons adds it first; before that
	 * list exists the result is 0, which showToastRotated treats as upright.
	 */
	public float getButtonsRotation()
	{
		if(mainButtons!=null)
		{
			return mainButtons.get(0).getRotation();
		} else
		{
			return 0;
		}
	}

	/**
	 * The GPS label follows service.useGps and the status icon follows the device location
	 * setting: 1, enabled without a fix, when AppUtils reports GPS on, otherwise 0. The
	 * fixed-position icon, status 2, is never chosen here.
	 */
	private void initGpsViews()
	{
		if(service.useGps)
		{
			setGpsButtonText(true);
		} else
		{
			setGpsButtonText(false);
		}

		if (AppUtils.isGpsEnabled(activity))
		{
			setGpsStatus(1);
		} else
		{
			setGpsStatus(0);
		}
	}

	/**
	 * Builds a fresh list on each call rather than appending, so repeated refreshButtons calls do
	 * not add views twice. Setting rotationFinished first unlocks animateViewsOnRotate even if an
	 * earlier animation left it false. Besides the buttons, the list holds the status readouts and
	 * the keep/delete icons so they turn with the device too.
	 */
	private void collectMainButtons()
	{
		rotationFinished = true;
		mainButtons = new ArrayList<>();
		mainButtons.add(resolutionButton);
		mainButtons.add(whitebalanceButton);
		mainButtons.add(focusButton);
		mainButtons.add(timelapseButton);
		mainButtons.add(fpsButton);
		mainButtons.add(gpsButton);
        mainButtons.add(mapButton);
		mainButtons.add(microphoneButton);
		mainButtons.add(recordHistoryButton);
		mainButtons.add(settingsButton);
        mainButtons.add(maintainOrDeleteImageView);
        mainButtons.add(deleteFileImageView);
        mainButtons.add(maintainFileImageView);
		mainButtons.add(gpsDataHeadersLayout);
		mainButtons.add(gpsDataValuesLayout);
		mainButtons.add(remainingHoursTextView);
		mainButtons.add(remainingHoursLabelTextView);
		mainButtons.add(remainingMinTextView);
		mainButtons.add(remainingMinLabelTextView);
		mainButtons.add(remainingSecTextView);
		mainButtons.add(remainingSecLabelTextView);
		mainButtons.add(gpsStatusImageView);
		mainButtons.add(batteryStatusImageView);
		mainButtons.add(batteryStatusTextView);
		mainButtons.add(batteryPercentTextView);
		mainButtons.add(batteryTemperatureTextView);
		mainButtons.add(batteryDegreesTextView);
	}

    /**
     * Runs at the end of prepareViews because it needs overlayView and touchLayout. The flash
     * image views are taken from inside their layouts so collectMainButtons can add them to the
     * rotating set.
     */
    private void setupMaintainDeleteViews()
    {
        maintainFileLayout = overlayView.findViewById(R.id.maintain_file_layout);
        maintainFileImageView = maintainFileLayout.findViewById(R.id.maintain_file_iv);
        deleteFileLayout = overlayView.findViewById(R.id.delete_file_layout);
        deleteFileImageView = deleteFileLayout.findViewById(R.id.delete_file_iv);
        // Tapping the preview while rotary recording toggles keeping or deleting the current file
        touchLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap on the layer closes open option rows first, whatever the recording state.
                hideOptionLayouts();
                if (service.rotaryRecording && (CarCameraApplication.isBillingReady || CarCameraApplication.isPurchased))
                {
                    // A recording starts marked for deletion (saveToGallery true, the _D mark), so
                    // the first tap while recording keeps the current file; the next tap marks it
                    // for deletion again.
                    if (service.isRecording && service.saveToGallery)
                    {
                        service.saveToGallery = false;
                        showMaintainOrDeleteIcon(false);
                        animateMaintainFile(null);
                    } else if (service.isRecording)
                    {
                        service.saveToGallery = true;
                        showMaintainOrDeleteIcon(true);
                        animateDeleteFile(null);
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the ten map option buttons. The mode numbers passed here are the cases of
     * applyMapPreset and the labels match setMapButton; mode 6 has a label there but no button
     * here.
     */
    private void buildMapViews()
    {
        mapViews = new ArrayList<>();
        ArrayList<View> topViews = new ArrayList<>();
        ArrayList<View> bottomViews = new ArrayList<>();
        // Eleven button widths minus the microphone button's left edge decide the split. getLeft
        // returns 0 before the first layout pass, so with an 80 px button width the test is 880 -
        // 0 >= 20 and two rows are used.
        int buttonRowWidth = activity.getResources().getDimensionPixelSize(R.dimen.function_button_width)*11;
        int microphoneButtonLeft = microphoneButton.getLeft();

        // Map options are split into two rows when there is enough room
        if(buttonRowWidth - microphoneButtonLeft >= 20)
        {
            // Two-row order: the five on-top sizes go to the top row; map-only, off and the three
            // resize sizes go to the bottom row.
            ImageTextView createImageTextView = createMapOptionButton(0, activity.getString(R.string.button_map_on_top), "1/6");
            topViews.add(createImageTextView);
            mapViews.add(createImageTextView);
            ImageTextView createImageTextView4 = createMapOptionButton(1, activity.getString(R.string.button_map_on_top), "1/4");
            topViews.add(createImageTextView4);
            mapViews.add(createImageTextView4);
            ImageTextView createImageTextView7 = createMapOptionButton(2, activity.getString(R.string.button_map_on_top), "1/3");
            topViews.add(createImageTextView7);
            mapViews.add(createImageTextView7);
            ImageTextView createImageTextView10 = createMapOptionButton(3, activity.getString(R.string.button_map_on_top), "1/2");
            topViews.add(createImageTextView10);
            mapViews.add(createImageTextView10);
            ImageTextView createImageTextView13 = createMapOptionButton(4, activity.getString(R.string.button_map_on_top), "2/3");
            topViews.add(createImageTextView13);
            mapViews.add(createImageTextView13);
            ImageTextView createImageTextView16 = createMapIconButton(R.drawable.ic_map_black_48dp, 5, activity.getString(R.string.button_map_only));
            bottomViews.add(createImageTextView16);
            mapViews.add(createImageTextView16);
            ImageTextView createImageTextView19 = createMapOptionButton(10, activity.getString(R.string.button_map), activity.getString(R.string.button_map_off));
            bottomViews.add(createImageTextView19);
            mapViews.add(createImageTextView19);
            ImageTextView createImageTextView25 = createMapOptionButton(7, activity.getString(R.string.button_map_resize), "1/3");
            bottomViews.add(createImageTextView25);
            mapViews.add(createImageTextView25);
            ImageTextView createImageTextView28 = createMapOptionButton(8, activity.getString(R.string.button_map_resize), "1/2");
            bottomViews.add(createImageTextView28);
            mapViews.add(createImageTextView28);
            ImageTextView createImageTextView31 = createMapOptionButton(9, activity.getString(R.string.button_map_resize), "2/3");
            bottomViews.add(createImageTextView31);
            mapViews.add(createImageTextView31);
        }
        else
        {
            // Single-row order puts off first and map-only last, with all ten buttons in one list.
            ImageTextView createImageTextView34 = createMapOptionButton(10, activity.getString(R.string.button_map), activity.getString(R.string.button_map_off));
            topViews.add(createImageTextView34);
            mapViews.add(createImageTextView34);
            ImageTextView createImageTextView35 = createMapOptionButton(0, activity.getString(R.string.button_map_on_top), "1/6");
            topViews.add(createImageTextView35);
            mapViews.add(createImageTextView35);
            ImageTextView createImageTextView36 = createMapOptionButton(1, activity.getString(R.string.button_map_on_top), "1/4");
            topViews.add(createImageTextView36);
            mapViews.add(createImageTextView36);
            ImageTextView createImageTextView37 = createMapOptionButton(2, activity.getString(R.string.button_map_on_top), "1/3");
            topViews.add(createImageTextView37);
            mapViews.add(createImageTextView37);
            ImageTextView createImageTextView38 = createMapOptionButton(3, activity.getString(R.string.button_map_on_top), "1/2");
            topViews.add(createImageTextView38);
            mapViews.add(createImageTextView38);
            ImageTextView createImageTextView39 = createMapOptionButton(4, activity.getString(R.string.button_map_on_top), "2/3");
            topViews.add(createImageTextView39);
            mapViews.add(createImageTextView39);
            ImageTextView createImageTextView40 = createMapOptionButton(7, activity.getString(R.string.button_map_resize), "1/3");
            topViews.add(createImageTextView40);
            mapViews.add(createImageTextView40);
            ImageTextView createImageTextView41 = createMapOptionButton(8, activity.getString(R.string.button_map_resize), "1/2");
            topViews.add(createImageTextView41);
            mapViews.add(createImageTextView41);
            ImageTextView createImageTextView42 = createMapOptionButton(9, activity.getString(R.string.button_map_resize), "2/3");
            topViews.add(createImageTextView42);
            mapViews.add(createImageTextView42);
            ImageTextView createImageTextView43 = createMapIconButton(R.drawable.ic_map_black_48dp, 5, activity.getString(R.string.button_map_only));
            topViews.add(createImageTextView43);
            mapViews.add(createImageTextView43);
        }
        // Same test as above. In the single-row case the whole list goes to
        // mapOptionsBottomLayout, and the top row keeps whatever children it already had.
        if(buttonRowWidth - microphoneButtonLeft >= 20)
        {
            showOptionViews(mapOptionsTopLayout, topViews);
            showOptionViews(mapOptionsBottomLayout, bottomViews);
        }
        else
        {
            showOptionViews(mapOptionsBottomLayout, topViews);
        }

    }

    /**
     * Page 0's next and skip buttons are looked up from the whole overlay, not from
     * tutorialPage0Layout as on the later pages, so findViewById returns the first view with each
     * id in layout order.
     */
    private void setupTutorialPage0()
    {
        tutorialPage0Layout = overlayView.findViewById(R.id.tutorial_page_0_layout);

        Button nextButton = overlayView.findViewById(R.id.tutorial_next);
        Button skipButton = overlayView.findViewById(R.id.tutorial_skip);

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A page change fades the current page to alpha 0 over 450 ms after a 100 ms
                // delay, sets it GONE in the end callback, and only then starts the next page's
                // fade-in, about 550 ms after the tap.
                tutorialPage0Layout.animate()
                        .alpha(0f)
                        .setStartDelay(100)
                        .setDuration(450)
                        .setListener(new EndAnimatorListener()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                tutorialPage0Layout.setVisibility(View.GONE);
                                showTutorialPage1();
                            }
                        }).start();
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Skipping ends the whole tutorial. The buttons come back and completion is stored
                // before the service check, so a null service still leaves the tutorial marked
                // done.
                tutorialPage0Layout.animate()
                        .alpha(0f)
                        .setStartDelay(100)
                        .setDuration(450)
                        .setListener(new EndAnimatorListener()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                tutorialPage0Layout.setVisibility(View.GONE);
                                enableButtons();
                                PreferenceStore.setUserTutorialCompleted(activity, true);

                                if (service == null)
                                {
                                    return;
                                }
                                service.userInterface.updatePremiumFeatures();
                                // The recording dialog opens only when billing is not ready and
                                // the user has neither purchased nor subscribed.
                                if (!CarCameraApplication.isBillingReady && (!CarCameraApplication.isPurchased && !CarCameraApplication.isSubscribed))
                                {
                                    service.showRecordingDialog();
                                }
                            }
                        }).start();
            }
        });
    }

    private void setupTutorialPage1()
    {

        tutorialPage1Layout = overlayView.findViewById(R.id.tutorial_page_1_layout);

        Button nextButton = tutorialPage1Layout.findViewById(R.id.tutorial_next);
        // On pages 1 to 5 the tutorial_skip button acts as a back button to the previous page.
        Button previousButton = tutorialPage1Layout.findViewById(R.id.tutorial_skip);

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tutorialPage1Layout.animate()
                        .alpha(0f)
                        .setStartDelay(100)
                        .setDuration(450)
                        .setListener(new EndAnimatorListener()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                tutorialPage1Layout.setVisibility(View.GONE);
                                showTutorialPage2();
                            }
                        }).start();
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tutorialPage1Layout.animate()
                        .alpha(0f)
                        .setStartDelay(100)
                        .setDuration(450)
                        .setListener(new EndAnimatorListener()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                tutorialPage1Layout.setVisibility(View.GONE);
                                showTutorialPage0();
                            }
                        }).start();
            }
        });
    }

    private void setupTutorialPage2()
    {

        tutorialPage2Layout = overlayView.findViewById(R.id.tutorial_page_2_layout);

        Button nextButton = tutorialPage2Layout.findViewById(R.id.tutorial_next);
        Button previousButton = tutorialPage2Layout.findViewById(R.id.tutorial_skip);

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tutorialPage2Layout.animate()
                        .alpha(0f)
                        .setStartDelay(100)
                        .setDuration(450)
                        .setListener(new EndAnimatorListener()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                tutorialPage2Layout.setVisibility(View.GONE);
                                showTutorialPage3();
                            }
                        }).start();
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tutorialPage2Layout.animate()
                        .alpha(0f)
                        .setStartDelay(100)
                        .setDuration(450)
                        .setListener(new EndAnimatorListener()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                tutorialPage2Layout.setVisibility(View.GONE);
                                showTutorialPage1();
                            }
                        }).start();
            }
        });
    }

    private void setupTutorialPage3()
    {

        tutorialPage3Layout = overlayView.findViewById(R.id.tutorial_page_3_layout);

        Button nextButton = tutorialPage3Layout.findViewById(R.id.tutorial_next);
        Button previousButton = tutorialPage3Layout.findViewById(R.id.tutorial_skip);

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tutorialPage3Layout.animate()
                        .alpha(0f)
                        .setStartDelay(100)
                        .setDuration(450)
                        .setListener(new EndAnimatorListener()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                tutorialPage3Layout.setVisibility(View.GONE);
                                // Page 3 showed the timelapse rows with their buttons disabled;
                                // leaving it in either direction hides both rows again.
                                timelapseOptionsBottomLayout.setVisibility(View.INVISIBLE);
                                timelapseOptionsTopLayout.setVisibility(View.INVISIBLE);

                                // Turns the bottom row's buttons back on so they work when the
                                // user opens timelapse later.
                                if (timelapseOptionsBottomLayout.getChildCount() > 0)
                                {
                                    for (int i = 0; i < timelapseOptionsBottomLayout.getChildCount(); i++)
                                    {
                                        timelapseOptionsBottomLayout.getChildAt(i).setEnabled(true);

                                    }
                                }

                                if (timelapseOptionsTopLayout.getChildCount() > 0)
                                {
                                    for (int i = 0; i < timelapseOptionsBottomLayout.getChildCount(); i++)
                                    {
                                        timelapseOptionsBottomLayout.getChildAt(i).setEnabled(true);
                                    }
                                }
                                showTutorialPage4();
                            }
                        }).start();
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tutorialPage3Layout.animate()
                        .alpha(0f)
                        .setStartDelay(100)
                        .setDuration(450)
                        .setListener(new EndAnimatorListener()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                tutorialPage3Layout.setVisibility(View.GONE);
                                timelapseOptionsBottomLayout.setVisibility(View.INVISIBLE);
                                timelapseOptionsTopLayout.setVisibility(View.INVISIBLE);

                                if (timelapseOptionsBottomLayout.getChildCount() > 0)
                                {
                                    for (int i = 0; i < timelapseOptionsBottomLayout.getChildCount(); i++)
                                    {
                                        timelapseOptionsBottomLayout.getChildAt(i).setEnabled(true);

                                    }
                                }

                                if (timelapseOptionsTopLayout.getChildCount() > 0)
                                {
                                    for (int i = 0; i < timelapseOptionsBottomLayout.getChildCount(); i++)
                                    {
                                        timelapseOptionsBottomLayout.getChildAt(i).setEnabled(true);
                                    }
                                }
                                showTutorialPage2();
                            }
                        }).start();
            }
        });
    }

    private void setupTutorialPage4()
    {

        tutorialPage4Layout = overlayView.findViewById(R.id.tutorial_page_4_layout);

        Button nextButton = tutorialPage4Layout.findViewById(R.id.tutorial_next);
        Button previousButton = tutorialPage4Layout.findViewById(R.id.tutorial_skip);

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tutorialPage4Layout.animate()
                        .alpha(0f)
                        .setStartDelay(100)
                        .setDuration(450)
                        .setListener(new EndAnimatorListener()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                tutorialPage4Layout.setVisibility(View.GONE);
                                showTutorialPage5();
                            }
                        }).start();
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tutorialPage4Layout.animate()
                        .alpha(0f)
                        .setStartDelay(100)
                        .setDuration(450)
                        .setListener(new EndAnimatorListener()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                tutorialPage4Layout.setVisibility(View.GONE);
                                showTutorialPage3();
                            }
                        }).start();
            }
        });

    }

    /**
     * The last page; its next button ends the tutorial the way page 0's skip does and may then
     * chain into the rotary tutorial.
     */
    private void setupTutorialPage5()
    {
        tutorialPage5Layout = overlayView.findViewById(R.id.tutorial_page_5_layout);

        Button nextButton = tutorialPage5Layout.findViewById(R.id.tutorial_next);
        Button previousButton = tutorialPage5Layout.findViewById(R.id.tutorial_skip);

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tutorialPage5Layout.animate()
                        .alpha(0f)
                        .setStartDelay(100)
                        .setDuration(450)
                        .setListener(new EndAnimatorListener()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                tutorialPage5Layout.setVisibility(View.GONE);
                                enableButtons();
                                PreferenceStore.setUserTutorialCompleted(activity, true);
                                service.userInterface.updatePremiumFeatures();

                                // The rotary tutorial follows only when the recording dialog is
                                // not shown, its own tutorial is not yet marked done, rotary
                                // recording is on, and billing is ready or the app is purchased.
                                if (!CarCameraApplication.isBillingReady && (!CarCameraApplication.isPurchased && !CarCameraApplication.isSubscribed))
                                {
                                    service.showRecordingDialog();
                                } else if (!PreferenceStore.isRotaryRecordingTutorialCompleted(activity))
                                {
                                    if(service.rotaryRecording)
                                    {
                                        if ((CarCameraApplication.isBillingReady || CarCameraApplication.isPurchased))
                                        {
                                            startRotaryRecordingTutorial();
                                        }
                                    }
                                }
                            }
                        }).start();
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tutorialPage5Layout.animate()
                        .alpha(0f)
                        .setStartDelay(100)
                        .setDuration(450)
                        .setListener(new EndAnimatorListener()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                tutorialPage5Layout.setVisibility(View.GONE);
                                showTutorialPage4();
                            }
                        }).start();
            }
        });
    }

    /**
     * The next button stops the hand loop by hiding the tutorial layout, which animateRotaryHand
     * checks before each cycle, and fades out any flash still on screen.
     */
    private void setupRotaryRecordingTutorial()
    {
        tutorialRotaryRecordingLayout = overlayView.findViewById(R.id.tutorial_rotary_recording_layout);

        rotaryHandImageView = tutorialRotaryRecordingLayout.findViewById(R.id.handImageView_rotary_recording);

        Button overlayTutNext = tutorialRotaryRecordingLayout.findViewById(R.id.tutorial_next);

        overlayTutNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tutorialRotaryRecordingLayout.animate()
                        .alpha(0f)
                        .setStartDelay(100)
                        .setDuration(450)
                        .setListener(new EndAnimatorListener()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                tutorialRotaryRecordingLayout.setVisibility(View.GONE);
                                enableButtons();
                                // Completion is stored only when the fade finishes, so
                                // prepareViews starts this tutorial again if the overlay is
                                // rebuilt before then.
                                PreferenceStore.setRotaryRecordingTutorialCompleted(activity, true);
                            }

                        }).start();

                // cancel stops the flash animation the hand loop may have started before a new
                // fade-out is set on the same animator. After hiding, alpha goes back to 1 so the
                // layout is opaque the next time it is made visible.
                maintainFileLayout.animate().cancel();
                maintainFileLayout.animate()
                        .alpha(0f)
                        .setStartDelay(100)
                        .setDuration(450)
                        .setListener(new EndAnimatorListener()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                maintainFileLayout.setVisibility(View.GONE);
                                maintainFileLayout.setAlpha(1);
                            }
                        }).start();

                deleteFileLayout.animate().cancel();
                deleteFileLayout.animate()
                        .alpha(0f)
                        .setStartDelay(100)
                        .setDuration(450)
                        .setListener(new EndAnimatorListener()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                deleteFileLayout.setVisibility(View.GONE);
                                deleteFileLayout.setAlpha(1);
                            }
                        }).start();

                // StartAnimatorListener hides the touch layer, restores its alpha and clears the
                // tutorial tint as soon as the fade begins, so the layer vanishes at once instead
                // of fading.
                touchLayout.animate().cancel();
                touchLayout.animate()
                        .alpha(0f)
                        .setStartDelay(100)
                        .setDuration(450)
                        .setListener(new StartAnimatorListener()
                        {
                            @Override
                            public void onAnimationStart(Animator animation)
                            {
                                touchLayout.setVisibility(View.GONE);
                                touchLayout.setAlpha(1);
                                touchLayout.setBackgroundColor(Color.TRANSPARENT);
                            }
                        }).start();
            }
        });
    }

    /**
     * The tutorial and the touch layer both start at alpha 0 and fade in after 100 ms. Visibility
     * is set in the start callback, and animateRotaryHand is called there afterwards because the
     * loop checks that the layout is VISIBLE and does nothing otherwise.
     */
    private void showRotaryRecordingTutorial()
    {
        disableButtons();
        tutorialRotaryRecordingLayout.setAlpha(0f);
        touchLayout.setAlpha(0f);
        touchLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.tutorial_rotary_layout_color));

        tutorialRotaryRecordingLayout.animate()
            .alpha(1f)
                .setStartDelay(100)
                .setDuration(450)
                .setListener(new StartAnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        tutorialRotaryRecordingLayout.setVisibility(View.VISIBLE);
                        animateRotaryHand();
                    }
                }).start();

        touchLayout.animate()
                .alpha(1f)
                .setStartDelay(100)
                .setDuration(450)
                .setListener(new StartAnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        touchLayout.setVisibility(View.VISIBLE);
                    }
                }).start();
    }

    /**
     * One cycle: the hand fades in at 1.5x scale (400 ms delay, 450 ms), shrinks to normal size
     * (100 ms delay, 450 ms), triggers a keep or delete flash, fades out (200 ms delay, 250 ms),
     * goes GONE and calls this method again, about 1850 ms in all. Each new call starts from an
     * animation callback, so the loop does not deepen the stack.
     */
    private void animateRotaryHand()
    {
        if(tutorialRotaryRecordingLayout.getVisibility() == View.VISIBLE)
        {
            rotaryHandImageView.setAlpha(0f);
            rotaryHandImageView.setScaleX(1.5f);
            rotaryHandImageView.setScaleY(1.5f);

            rotaryHandImageView.animate()
                    .alpha(1f)
                    .setStartDelay(400)
                    .setDuration(450)
                    .setListener(new AnimatorAdapter()
                    {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {
                            rotaryHandImageView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            rotaryHandImageView.animate()
                                    .scaleX(1)
                                    .scaleY(1)
                                    .setStartDelay(100)
                                    .setDuration(450)
                                    .setListener(new EndAnimatorListener()
                                    {
                                        @Override
                                        public void onAnimationEnd(Animator animation)
                                        {
                                            // If the tutorial was hidden during the cycle the
                                            // flash is skipped, but the hand still fades out, and
                                            // the next call finds the layout not visible and stops
                                            // the loop.
                                            if(tutorialRotaryRecordingLayout.getVisibility() == View.VISIBLE)
                                            {
                                                if (!rotaryTutorialToggled)
                                                {
                                                    animateMaintainFile(null);
                                                } else
                                                {
                                                    animateDeleteFile(null);
                                                }
                                                rotaryTutorialToggled = !rotaryTutorialToggled;
                                            }

                                            rotaryHandImageView.animate()
                                                    .alpha(0f)
                                                    .setStartDelay(200)
                                                    .setDuration(250)
                                                    .setListener(new EndAnimatorListener()
                                                    {
                                                        @Override
                                                        public void onAnimationEnd(Animator animation)
                                                        {
                                                            rotaryHandImageView.setVisibility(View.GONE);
                                                            animateRotaryHand();
                                                        }
                                                    }).start();
                                        }
                                    }).start();
                        }
                    }).start();
        }
    }

    /**
     * Among the pages only page 0 disables the main buttons; the later pages are reached from it,
     * and the buttons stay disabled until the tutorial ends.
     */
    private void showTutorialPage0()
    {
        disableButtons();
        tutorialPage0Layout.setAlpha(0f);
        tutorialPage0Layout.animate()
                .alpha(1f)
                .setStartDelay(100)
                .setDuration(450)
                .setListener(new StartAnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        tutorialPage0Layout.setVisibility(View.VISIBLE);
                    }
                }).start();
    }

    private void showTutorialPage1()
    {
        tutorialPage1Layout.setAlpha(0f);
        tutorialPage1Layout.animate()
                .alpha(1f)
                .setStartDelay(100)
                .setDuration(450)
                .setListener(new StartAnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        tutorialPage1Layout.setVisibility(View.VISIBLE);
                    }
                }).start();
    }

    private void showTutorialPage2()
    {
        tutorialPage2Layout.setAlpha(0f);
        tutorialPage2Layout.animate()
                .alpha(1f)
                .setStartDelay(100)
                .setDuration(450)
                .setListener(new StartAnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        tutorialPage2Layout.setVisibility(View.VISIBLE);
                    }
                }).start();
    }


    private void showTutorialPage3()
    {
        // The timelapse options are shown but disabled while this page is visible
        if (timelapseOptionsBottomLayout.getChildCount() > 0)
        {
            timelapseOptionsBottomLayout.setVisibility(View.VISIBLE);
            timelapseOptionsTopLayout.setVisibility(View.VISIBLE);
        } else
        {
            // With an empty bottom row the bottom row keeps its current visibility and only the
            // top row is hidden.
            timelapseOptionsTopLayout.setVisibility(View.INVISIBLE);
        }
        // Disables the shown bottom-row buttons so taps on them do nothing while the page explains
        // them.
        if (timelapseOptionsBottomLayout.getChildCount() > 0)
        {
            for (int i = 0; i < timelapseOptionsBottomLayout.getChildCount(); i++)
            {
                timelapseOptionsBottomLayout.getChildAt(i).setEnabled(false);
            }
        }
        if (timelapseOptionsTopLayout.getChildCount() > 0)
        {
            for (int i = 0; i < timelapseOptionsBottomLayout.getChildCount(); i++)
            {
                timelapseOptionsBottomLayout.getChildAt(i).setEnabled(false);
            }
        }
        tutorialPage3Layout.setAlpha(0f);
        tutorialPage3Layout.animate()
                .alpha(1f)
                .setStartDelay(100)
                .setDuration(450)
                .setListener(new StartAnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        tutorialPage3Layout.setVisibility(View.VISIBLE);
                    }
                }).start();

    }

    private void showTutorialPage4()
    {
        tutorialPage4Layout.setAlpha(0f);
        tutorialPage4Layout.animate()
                .alpha(1f)
                .setStartDelay(100)
                .setDuration(450)
                .setListener(new StartAnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        tutorialPage4Layout.setVisibility(View.VISIBLE);
                    }
                }).start();
    }

    private void showTutorialPage5()
    {
        tutorialPage5Layout.setAlpha(0f);
        tutorialPage5Layout.animate()
                .alpha(1f)
                .setStartDelay(100)
                .setDuration(450)
                .setListener(new StartAnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        tutorialPage5Layout.setVisibility(View.VISIBLE);
                    }
                }).start();
    }

    /**
     * Binds the overlay views and click handlers. The texture is created and attached first;
     * attachTextureView reads overlayView, which prepareLayout assigns before calling here. Views
     * are found in v, while the tutorial setups search overlayView, the same view when called from
     * prepareLayout.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void prepareViews(View v, boolean createNewTextureView)
    {
        ErrorLogger.log("Prepare Views | Recreate texture view: "+createNewTextureView);
        if(createNewTextureView)
        {
            previewTexture = new TextureView(activity);
            // The service receives the texture's surface callbacks, so it hears when the preview
            // surface becomes available, changes size or is destroyed.
            previewTexture.setSurfaceTextureListener(service);
            attachTextureView();
        }
        touchLayout = v.findViewById(R.id.touch_layout);
        resolutionOptionsLayout = v.findViewById(R.id.resolutionOptionsLayout);
        mapOptionsTopLayout = v.findViewById(R.id.mapOptionsTopLayout);
        mapOptionsBottomLayout = v.findViewById(R.id.mapOptionsBottomLayout);
        gpsDataHeadersLayout = v.findViewById(R.id.gpsDataHeadersLayout);
        gpsDataValuesLayout = v.findViewById(R.id.gpsDataValuesLayout);
        // Tapping the preview closes any open option row.
        previewTexture.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideOptionLayouts();
            }
        });
        recordedTimeLayout = v.findViewById(R.id.recordedTimeLayout);
        currentSpeedTextView = v.findViewById(R.id.currentSpeedTextView);
        latitudeTextView = v.findViewById(R.id.mainLatitudeTv);
        longitudeTextView = v.findViewById(R.id.mainLongitudeTv);
        altitudeTextView = v.findViewById(R.id.mainAltitudeTv);
        bearingTextView = v.findViewById(R.id.mainBearingTv);
        statusTimeRecordedTextView = v.findViewById(R.id.statusTimeRecorded);
        // Matches the elapsed-time view to the service's recording state as soon as it is bound.
        setRecordingTimeVisible(service.isRecording);
        settingsButton = v.findViewById(R.id.setting_button);
        settingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ErrorLogger.log("On Settings Button click");
                hideOptionLayouts();
                settingsOpened = true;
                activity.openSettings();
            }
        });
        shutterButton = v.findViewById(R.id.shutter_button);
        shutterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ErrorLogger.log("On Shutter Button click");

                // Both null checks return before hideOptionLayouts, so a tap without service or
                // activity changes nothing.
                if(service == null)
                {
                    return;
                }
                if(activity == null)
                {
                    return;
                }
                hideOptionLayouts();

                if (!service.isRecording)
                {
                    int freeSpaceLeft = RecordingFiles.getFreeMegabytes(activity);
                    int maxOccupiedSpace = PreferenceStore.getFixedSpaceSize(activity);
                    int currentOccupiedSpace = RecordingFiles.getOccupiedMegabytes(activity);
                    int megaBytesPerMin = RecordingFiles.getMegabytesPerMinute(service.getCamcorderProfile());

                    ErrorLogger.log("On Shutter Button click | Free space left: "+freeSpaceLeft);
                    ErrorLogger.log("On Shutter Button click | Max occupied space: "+maxOccupiedSpace);
                    ErrorLogger.log("On Shutter Button click | Current occupied space: "+currentOccupiedSpace);
                    ErrorLogger.log("On Shutter Button click | Megabytes per minut: "+megaBytesPerMin);

                    // Start rule: free space must cover three minutes at the profile's rate, and a
                    // fixed limit, where 0 or less means none, must not yet be exceeded. At 100 MB
                    // per minute, 300 MB free is enough; with a 4000 MB limit, 4000 MB used still
                    // passes and 4001 MB does not.
                    if (freeSpaceLeft >= megaBytesPerMin * 3 && (maxOccupiedSpace <= 0 || currentOccupiedSpace <= maxOccupiedSpace))
                    {
                        // Without a chosen profile the best one from the supported list is used.
                        // The recorder is prepared and the button animated before startRecording
                        // is called.
                        if (service.camcorderProfile != null)
                        {
                            service.prepareMediaRecorder(service.camcorderProfile);
                        } else
                        {
                            service.prepareMediaRecorder(CameraHelper.getBestCamcorderProfile(service.camcorderProfiles));
                        }
                        shutterButton.animateToRecording();

                        Analytics.logEvent("start_rec_by_shutter_btn_click", null, null);
                        service.startRecording();
                    } else
                    {
                        ErrorLogger.log("On Shutter Button click | Not enough space left.");
                        // When space is short, rotary recording with billing ready or a purchase
                        // hands the case to the service; otherwise a rotated toast reports the
                        // lack of space and nothing starts.
                        if (service.rotaryRecording&&(CarCameraApplication.isBillingReady||CarCameraApplication.isPurchased))
                        {
                            ErrorLogger.log("On Shutter Button click | Not enough space left in rotary recording.");
                            Analytics.logEvent("rotary_rec_after_shutter_btn_click", null, null);

                            service.handleRotaryRecording();
                        } else
                        {
                            ErrorLogger.log("On Shutter Button click | Not enough space left without rotary recording.");
                            Analytics.logEvent("not_enough_space_on_shutter_btn_click", null, null);

                            showToastRotated(R.string.toast_not_enought_space_left, getButtonsRotation());
                        }
                    }
                } else
                {
                    // Recordings shorter than 2500 ms are not stopped at once. At 1000 ms the stop
                    // is scheduled 1500 ms later; at exactly 2500 ms the delay is 0. isSavingVideo
                    // blocks further shutter taps until the delayed stop has run, and the
                    // analytics event is logged before either path.
                    long elapsedRecordTimeInMillis = System.currentTimeMillis() - service.recordStartTime;
                    long elapsedRecordTimeInSeconds = elapsedRecordTimeInMillis / 1000;
                    if (!service.isSavingVideo)
                    {
                        Analytics.logEvent("stop_recording_by_shutter_btn_click", "video_duration_in_seconds", String.valueOf(elapsedRecordTimeInSeconds));

                        if (elapsedRecordTimeInMillis > 2500)
                        {
                            // Long enough already: stop and save at once and return the button to
                            // idle.
                            service.stopRecording(true);
                            shutterButton.animateToIdle();

                        }
                        else
                        {
                            service.isSavingVideo = true;
                            final Timer saveDelayTimer = new Timer();

                            saveDelayTimer.schedule
                                    (
                                            new TimerTask()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // TimerTask runs on the Timer's background thread.
                                                    // The stop and the button animation are posted to
                                                    // the main looper because views may only be touched
                                                    // there. The one-shot timer's thread ends here.
                                                    saveDelayTimer.cancel();
                                                    Handler timerTaskHandler = new Handler(Looper.getMainLooper());
                                                    //Save the video to the storage when the minimum time is reached
                                                    timerTaskHandler.post(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            service.stopRecording(true);
                                                            shutterButton.animateToIdle();
                                                            service.isSavingVideo = false;
                                                        }
                                                    });
                                                }
                                            },
                                            2500 - elapsedRecordTimeInMillis
                                    );
                        }
                    }
                }
            }
        });
        resolutionButton = v.findViewById(R.id.buttonChangeResolution);
        resolutionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap on the open row closes it; otherwise every row is closed first, so only
                // this one ends up open.
                if (resolutionOptionsLayout.isShown())
                {
                    resolutionOptionsLayout.setVisibility(View.INVISIBLE);
                }
                else
                {
                    hideOptionLayouts();
                    resolutionOptionsLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        whitebalanceOptionsLayout = v.findViewById(R.id.whitebalanceOptionsLayout);
        whitebalanceButton = v.findViewById(R.id.buttonChangeWhitebalance);
        whitebalanceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (whitebalanceOptionsLayout.isShown())
                {
                    whitebalanceOptionsLayout.setVisibility(View.INVISIBLE);
                }
                else
                {
                    hideOptionLayouts();
                    whitebalanceOptionsLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        focusOptionsLayout = v.findViewById(R.id.focusOptionsLayout);
        focusButton = v.findViewById(R.id.buttonChangeFocusMode);
        focusButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (focusOptionsLayout.isShown())
                {
                    focusOptionsLayout.setVisibility(View.INVISIBLE);
                } else
                {
                    hideOptionLayouts();
                    focusOptionsLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        timelapseOptionsTopLayout = v.findViewById(R.id.timelapseOptionsTopLayout);
        timelapseOptionsBottomLayout = v.findViewById(R.id.timelapseOptionsBottomLayout);
        timelapseButton = v.findViewById(R.id.buttonChangeTimeLapse);
        timelapseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A locked timelapse shows a toast and leaves the rows untouched. The open state
                // is read from the bottom row alone, and both rows open and close together.
                if (!premiumUnlocked)
                {
                    showToastRotated(R.string.toast_timelapse_available_with_premium_only, getButtonsRotation());
                    return;
                }
                else if (timelapseOptionsBottomLayout.isShown())
                {
                    timelapseOptionsBottomLayout.setVisibility(View.INVISIBLE);
                    timelapseOptionsTopLayout.setVisibility(View.INVISIBLE);
                }
                else
                {
                    hideOptionLayouts();
                    timelapseOptionsBottomLayout.setVisibility(View.VISIBLE);
                    timelapseOptionsTopLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        fpsOptionsLayout = v.findViewById(R.id.fpsOptionsLayout);
        fpsButton = v.findViewById(R.id.buttonChangeFps);
        fpsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (fpsOptionsLayout.isShown())
                {
                    fpsOptionsLayout.setVisibility(View.INVISIBLE);
                } else
                {
                    hideOptionLayouts();
                    fpsOptionsLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        gpsButton = v.findViewById(R.id.buttonEnableGps);
        gpsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!premiumUnlocked)
                {
                    showToastRotated(R.string.toast_gps_tracking_available_with_premium_only, getButtonsRotation());
                    return;
                }
                else
                {
                    hideOptionLayouts();
                }
                // The GPS flag flips only for premium users. Turning it on connects the location
                // client if it is not connected, or else asks for location settings; turning it
                // off stops updates. A null tracker skips both.
                service.useGps = !service.useGps;
                setGpsButtonText(service.useGps);
                if (service.useGps)
                {
                    if(service.locationTracker!=null&&!service.locationTracker.isConnected())
                    {
                        service.locationTracker.connectClient();
                    } else if (service.locationTracker!=null)
                    {
                        service.locationTracker.requestLocationSettings();
                    }
                } else
                {
                    if(service.locationTracker!=null)
                    {
                        service.locationTracker.stopLocationUpdates();
                    }
                }
            }
        });
        mapFragmentLayout = v.findViewById(R.id.mapFragmentLayout);
        mapFragment = (MapFragment)activity.getFragmentManager().findFragmentById(R.id.mapFragment);
        // The map starts hidden; applyMapPreset shows it for every mode except 10.
        mapFragmentLayout.setVisibility(View.GONE);
        mapButton = v.findViewById(R.id.buttonEnableMap);
        mapButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same premium gate and two-row toggle as the timelapse button, keyed on the
                // bottom row.
                if (!premiumUnlocked)
                {
                    showToastRotated(R.string.toast_map_available_with_premium_only, getButtonsRotation());
                    return;
                }
                if (mapOptionsBottomLayout.isShown())
                {
                    mapOptionsBottomLayout.setVisibility(View.INVISIBLE);
                    mapOptionsTopLayout.setVisibility(View.INVISIBLE);
                }
                else
                {
                    hideOptionLayouts();
                    mapOptionsBottomLayout.setVisibility(View.VISIBLE);
                    mapOptionsTopLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        recordHistoryButton = v.findViewById(R.id.buttonRecordHistory);
        recordHistoryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // pendingStart is raised before the history state is checked and lowered only when
                // the activity opens now; while history is still loading it stays raised and the
                // service shows its loading dialog.
                service.pendingStart = true;
                hideOptionLayouts();
                if(service.recordHistoryLoaded)
                {
                    Intent intent = new Intent(service, RecordHistoryActivity.class);
                    // NEW_TASK is required because the activity is started from the service's
                    // context rather than from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.pendingStart = false;
                    settingsOpened = true;
                    service.startActivity(intent);
                } else
                {
                    service.showLoadingDialog();
                }
            }
        });
        microphoneButton = v.findViewById(R.id.buttonMicrophone);
        microphoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The microphone cannot be toggled while timelapse is on; the toggle also
                // refreshes the remaining-time readout through setMicrophoneIcon.
                if (!service.timelapseEnabled)
                {
                    service.useMicrophone = !service.useMicrophone;
                    setMicrophoneIcon(microphoneButton, service.useMicrophone);
                } else
                {
                    showToastRotated(R.string.toast_cant_record_sound_in_timelapse, getButtonsRotation());
                }
            }
        });
        remainingHoursTextView = v.findViewById(R.id.remainingHrsTextView);
        remainingHoursLabelTextView = v.findViewById(R.id.remainingHrsLabelTextView);
        remainingMinTextView = v.findViewById(R.id.remainingMinTextView);
        remainingMinLabelTextView = v.findViewById(R.id.remainingMinLabelTextView);
        remainingSecTextView = v.findViewById(R.id.remainingSecTextView);
        remainingSecLabelTextView = v.findViewById(R.id.remainingSecLabelTextView);
        gpsStatusImageView = v.findViewById(R.id.gpsStatusImageView);
        batteryStatusImageView = v.findViewById(R.id.batteryStatusImageView);
        batteryStatusTextView = v.findViewById(R.id.batteryStatusTextView);
        batteryPercentTextView = v.findViewById(R.id.batteryPercentTextView);
        batteryTemperatureTextView = v.findViewById(R.id.batteryTemperatureTextView);
        batteryDegreesTextView = v.findViewById(R.id.batteryDegreesTextView);
        maintainOrDeleteImageView = v.findViewById(R.id.maintain_or_delete_iv);
        toastTextView = v.findViewById(R.id.toast_text_view);
        // Sets the icon and computes the first remaining-time readout.
        setMicrophoneIcon(microphoneButton, service.useMicrophone);
        // A first run shows the main tutorial; otherwise the rotary tutorial runs if rotary
        // recording is enabled in preferences and its tutorial is not done. The two never start in
        // the same call.
        if(!PreferenceStore.isUserTutorialCompleted(activity))
        {
            startTutorial();
        }
        else if(!PreferenceStore.isRotaryRecordingTutorialCompleted(activity) && PreferenceStore.isRotaryRecordingEnabled(activity))
        {
            startRotaryRecordingTutorial();
        }
        // The touch layer's handler is installed last. The tutorial animations that use
        // maintainFileLayout reach it only after their start delays, by which time it has been
        // assigned.
        setupMaintainDeleteViews();
    }

    /**
     * Returns early before prepareViews has bound the button, so updatePremiumFeatures can call it
     * at any time.
     */
    void setGpsButtonText(boolean useGps)
    {
        if(gpsButton==null)
        {
            return;
        }
        if (useGps)
        {
            gpsButton.setText(activity.getString(R.string.button_gps_use));
        } else
        {
            gpsButton.setText(activity.getString(R.string.button_gps_dont_use));
        }
    }

	void hideGpsData()
	{
		gpsDataHeadersLayout.setVisibility(View.GONE);
		gpsDataValuesLayout.setVisibility(View.GONE);
	}

    void hideSpeed()
    {
        currentSpeedTextView.setVisibility(View.INVISIBLE);
    }

    void hideMapButton()
    {
    	mapButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Adds the current texture to the floating container. A view that still has a parent makes
     * addView throw, so a reused texture has to be detached with removePreviewViews before it is
     * attached again.
     */
    void attachTextureView()
    {
        floatingPreviewLayout = overlayView.findViewById(R.id.camera_preview_floating);
        floatingPreviewLayout.addView(previewTexture);
    }

	/**
	 * Inflates a new overlay, binds it, then places it: before Lollipop it replaces the contents
	 * of previewContainer, and from Lollipop on it is added as its own window through
	 * WindowManager. Inflating with a null parent ignores the root's layout attributes. Any
	 * exception is logged and swallowed, so a failure can leave some fields bound and no overlay
	 * on screen.
	 */
	@SuppressLint({ "InflateParams", "RtlHardcoded" }) void prepareLayout(boolean createNewTextureView)
	{
		ErrorLogger.log( "Preparing layout");
		try
		{
			overlayView = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.overlay_layout, null);
			prepareViews(overlayView, createNewTextureView);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			{
				previewContainer.removeAllViews();
				previewContainer.addView(overlayView);
				ErrorLogger.log( "Prepared normal preview");
			}
			else
			{
				windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				windowLayoutParams = AppUtils.createOverlayLayoutParams();
				windowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                windowManager.addView(overlayView, windowLayoutParams);
                ErrorLogger.log( "Prepared floating preview");
            }

		} catch (Exception e)
		{
			ErrorLogger.log("Exception while preparing layout");
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Flash: fade in over 200 ms, hold 500 ms, fade out over 200 ms, then GONE, about 900 ms in
	 * all. The optional listener gets the end event with a null Animator, so it must not use its
	 * argument; callers in this class pass null.
	 */
	private void animateMaintainFile(final EndAnimatorListener listener)
	{
		maintainFileLayout.setAlpha(0f);
		maintainFileLayout.animate()
				.alpha(1)
				.setStartDelay(0)
				.setDuration(200)
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.setListener(new AnimatorAdapter()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
                        maintainFileLayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						maintainFileLayout.animate()
								.alpha(0f)
								.setStartDelay(500)
								.setDuration(200)
								.setListener(new EndAnimatorListener()
								{
									@Override
									public void onAnimationEnd(Animator animation)
									{
                                        maintainFileLayout.setVisibility(View.GONE);
										if (listener != null)
										{
											listener.onAnimationEnd(null);
										}
									}
								}).start();
					}
				}).start();
    }

    /**
     * Same timing and listener contract as animateMaintainFile, applied to the delete layout.
     */
    private void animateDeleteFile(final EndAnimatorListener listener)
    {
        deleteFileLayout.setAlpha(0f);
        deleteFileLayout.animate()
                .alpha(1)
                .setStartDelay(0)
                .setDuration(200)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new AnimatorAdapter()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        deleteFileLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        deleteFileLayout.animate()
                                .alpha(0f)
                                .setStartDelay(500)
                                .setDuration(200)
                                .setListener(new EndAnimatorListener()
                                {
                                    @Override
                                    public void onAnimationEnd(Animator animation)
                                    {
                                        deleteFileLayout.setVisibility(View.GONE);
                                        if (listener != null)
                                        {
                                            listener.onAnimationEnd(null);
                                        }
                                    }
                                }).start();
                    }
                }).start();
    }

    /**
     * true selects the delete icon, false the check icon. Making the touch layer visible is what
     * lets later taps reach the keep/delete handler.
     */
    void showMaintainOrDeleteIcon(boolean delete)
    {
        int resourceIconRes = delete ? R.drawable.ic_delete_forever :R.drawable.ic_check_black;
        maintainOrDeleteImageView.setImageDrawable(ContextCompat.getDrawable(activity, resourceIconRes));
        maintainOrDeleteImageView.setVisibility(View.VISIBLE);
        touchLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Colour bands: 45 and above is red, above 35 and below 45 orange, anything else green. 35.0
     * is green, 35.1 orange, 45.0 red; NaN fails both tests and shows green. Locale.US keeps a dot
     * as the decimal separator, so 38.46 shows as 38.5.
     */
    void setBatteryTemperature(float temperature)
	{
		if(activity!=null)
		{
			batteryTemperatureTextView.setText(String.format(Locale.US, "%.1f", temperature));
			int textColor;
			if (temperature >= 45)
			{
				textColor = ContextCompat.getColor(activity, R.color.battery_temp_red_color);
			} else if (temperature > 35 && temperature < 45)
			{
				textColor = ContextCompat.getColor(activity, R.color.battery_temp_orange_color);
			} else
			{
				textColor = ContextCompat.getColor(activity, R.color.battery_temp_green_color);
			}
			batteryTemperatureTextView.setTextColor(textColor);
			batteryDegreesTextView.setTextColor(textColor);
			if (batteryTemperatureTextView.getVisibility() != View.VISIBLE)
				batteryTemperatureTextView.setVisibility(View.VISIBLE);
			if (batteryDegreesTextView.getVisibility() != View.VISIBLE)
				batteryDegreesTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 0 shows GPS off, 1 GPS on without a fix, 2 a fix; other values keep the previous icon but
	 * still make it visible.
	 */
	void setGpsStatus(int gpsStatus)
	{
		service.deviceOrientation = gpsStatus;
		switch (gpsStatus)
		{
			case 0:
				gpsStatusImageView.setImageResource(R.drawable.ic_gps_off_black_24dp);
				break;
			case 1:
				gpsStatusImageView.setImageResource(R.drawable.ic_gps_not_fixed_black_24dp);
				break;
			case 2:
				gpsStatusImageView.setImageResource(R.drawable.ic_gps_fixed_black_24dp);
				break;
			default:
				break;
		}
		if (gpsStatusImageView.getVisibility() != View.VISIBLE)
			gpsStatusImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Status 0 picks the full icon above 15 percent and the alert icon at 15 or below; 1, 2 and 3
	 * show the charging icon; other values keep the previous icon. The level is right-aligned in
	 * three characters, so 7 becomes "  7" and 100 stays "100".
	 */
	void setBatteryStatus(int level, int status)
	{
		switch (status)
		{
            case 0:
                if (level > 15)
                {
                    batteryStatusImageView.setImageResource(R.drawable.ic_battery_full_black_24dp);
                } else
                {
                    batteryStatusImageView.setImageResource(R.drawable.ic_battery_alert_black_24dp);
                }
                break;
			case 1:
            case 2:
            case 3:
                batteryStatusImageView.setImageResource(R.drawable.ic_battery_charging_full_black_24dp);
                break;
            default:
                break;
        }
        String batteryPercentFormated = String.format(Locale.US, "%3d", level);
        batteryStatusTextView.setText(batteryPercentFormated);
        if (batteryStatusImageView.getVisibility() != View.VISIBLE)
            batteryStatusImageView.setVisibility(View.VISIBLE);
        if (batteryStatusTextView.getVisibility() != View.VISIBLE)
            batteryStatusTextView.setVisibility(View.VISIBLE);
        if (batteryPercentTextView.getVisibility() != View.VISIBLE)
            batteryPercentTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Icon id 0 makes a text-only button; tapping it hides the bottom timelapse row and opens the
     * service's setup dialog.
     */
    private ImageTextView createTimelapseSetupButton(final String line1, final String line2)
    {
        ImageTextView imageTextView = new ImageTextView(activity, 0, line1, line2);
        imageTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openTimelapseSetup();
            }
        });
        return imageTextView;
    }

    /**
     * Without billing ready or a purchase, premium features are turned off and reset: open rows
     * close, timelapse goes to off (speed 0) with the service's current mode, the map goes to mode
     * 10, and GPS is turned off with its updates stopped. Subscription state is not checked here.
     */
    void updatePremiumFeatures()
    {
        if (!CarCameraApplication.isBillingReady && !CarCameraApplication.isPurchased)
        {
            hideOptionLayouts();
            setPremiumUnlocked(false);
            applyTimelapse(service.timelapseMode, 0, activity.getString(R.string.button_timelapse), activity.getString(R.string.button_timelapse_off));
            applyMapOption(0, 10, activity.getString(R.string.button_map), activity.getString(R.string.button_map_off));
            service.useGps = false;
            setGpsButtonText(false);
            setGpsStatus(0);
            if(service.locationTracker!=null)
            {
                service.locationTracker.stopLocationUpdates();
            }
        } else
        {
            setPremiumUnlocked(true);
        }
    }

    /**
     * Only recolours the three premium buttons, each null-checked so this can run before the views
     * exist; the click handlers read the flag itself.
     */
    private void setPremiumUnlocked(boolean premiumUnlocked)
    {
        this.premiumUnlocked = premiumUnlocked;
        if (mapButton != null)
        {
            mapButton.setBigTextColor(ContextCompat.getColor(activity, this.premiumUnlocked ? R.color.function_button_big_text_color : R.color.disabled_color));
            mapButton.setTextColor(ContextCompat.getColor(activity, this.premiumUnlocked ? R.color.function_button_text_color : R.color.disabled_color));
        }
        if (timelapseButton != null)
        {
            timelapseButton.setBigTextColor(ContextCompat.getColor(activity, this.premiumUnlocked ? R.color.function_button_big_text_color : R.color.disabled_color));
            timelapseButton.setTextColor(ContextCompat.getColor(activity, this.premiumUnlocked ? R.color.function_button_text_color : R.color.disabled_color));
        }
        if (gpsButton != null)
        {
            gpsButton.setTextColor(ContextCompat.getColor(activity, this.premiumUnlocked ? R.color.function_button_text_color : R.color.disabled_color));
            gpsButton.setBitmapColor(ContextCompat.getColor(activity, this.premiumUnlocked ? R.color.function_button_bitmap_tint : R.color.disabled_color));
        }
    }

    /**
     * The row is rebuilt in a message posted to the main thread, so the old children stay until
     * that message runs. removeAllViews first means a rebuild replaces earlier buttons instead of
     * appending. One params object with the fixed function button width is shared by all the added
     * views.
     */
    private void showOptionViews(final ViewGroup parentLayout, final List<View> views)
    {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(activity.getResources().getDimensionPixelSize(R.dimen.function_button_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                parentLayout.removeAllViews();
                for (View view:views)
                {
                    parentLayout.addView(view, params);
                }
            }
        });
    }

    /**
     * Called when the activity unbinds: the overlay window leaves the screen with it. While
     * recording, prepareLayout adds a new overlay once the preview is restarted.
     */
    void release()
    {
        // Removing a view the window manager does not hold throws, so the overlay is removed only
        // while attached; on the pre-Lollipop path windowManager is null and nothing happens here.
        if (windowManager != null && overlayView != null && overlayView.isAttachedToWindow())
        {
            windowManager.removeView(overlayView);
        }
    }

    /**
     * Without a window manager the overlay lives in previewContainer, so that container is emptied
     * along with the floating preview; with one, only the texture's container is emptied and the
     * overlay window stays.
     */
    void removePreviewViews()
    {
        if (windowManager == null)
        {
            previewContainer.removeAllViews();
            if(floatingPreviewLayout != null)
            {
                floatingPreviewLayout.removeAllViews();
            }
        } else
        {
            floatingPreviewLayout.removeAllViews();
        }
    }

	/**
	 * Text-only map button; icon 0 tells applyMapOption to set both text lines rather than an
	 * image.
	 */
	private ImageTextView createMapOptionButton(final int mapMode, final String line1, final String line2)
    {
        ImageTextView imageTextView = new ImageTextView(activity, 0, line1, line2);
        imageTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                applyMapOption(0, mapMode, line1, line2);
            }
        });
        return imageTextView;
    }

    /**
     * Mirrors the labels of buildMapViews for a restored mode; only mode 5 sets an image, and
     * unknown modes leave the button unchanged.
     */
    private void setMapButton(ImageTextView imageTextView, int mapOption)
    {
        switch (mapOption)
        {
            case 0:
                imageTextView.setText(activity.getString(R.string.button_map_on_top));
                imageTextView.setBigText("1/6");
                break;
            case 1:
                imageTextView.setText(activity.getString(R.string.button_map_on_top));
                imageTextView.setBigText("1/4");
                break;
            case 2:
                imageTextView.setText(activity.getString(R.string.button_map_on_top));
                imageTextView.setBigText("1/3");
                break;
            case 3:
                imageTextView.setText(activity.getString(R.string.button_map_on_top));
                imageTextView.setBigText("1/2");
                break;
            case 4:
                imageTextView.setText(activity.getString(R.string.button_map_on_top));
                imageTextView.setBigText("2/3");
                break;
            case 5:
                imageTextView.setImage(R.drawable.ic_map_black_48dp);
                imageTextView.setText(activity.getString(R.string.button_map_only));
                break;
            case 6:
                imageTextView.setText(activity.getString(R.string.button_map_resize));
                imageTextView.setBigText("1/4");
                break;
            case 7:
                imageTextView.setText(activity.getString(R.string.button_map_resize));
                imageTextView.setBigText("1/3");
                break;
            case 8:
                imageTextView.setText(activity.getString(R.string.button_map_resize));
                imageTextView.setBigText("1/2");
                break;
            case 9:
                imageTextView.setText(activity.getString(R.string.button_map_resize));
                imageTextView.setBigText("2/3");
                break;
            case 10:
                imageTextView.setBigText(activity.getString(R.string.button_map_off));
                imageTextView.setText(activity.getString(R.string.button_map));
                break;
            default:
                break;
        }
    }

    void setSpeed(String speed)
    {
    	currentSpeedTextView.setText(speed);
    }

    void setGpsData(String latitude, String longitude, String altitude, String bearing)
    {
    	latitudeTextView.setText(latitude);
    	longitudeTextView.setText(longitude);
    	altitudeTextView.setText(altitude);
    	bearingTextView.setText(bearing);
    }

    /**
     * A false argument hides the view only if the service is not recording either, so the
     * service's state wins when the two disagree.
     */
    void setRecordingTimeVisible(boolean isRecording)
    {
		if(isRecording)
		{
			statusTimeRecordedTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			if(!service.isRecording)
			{
				statusTimeRecordedTextView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * The recording's time readout is shown only while recording.
	 */
	void showRecordingDetails()
	{
		recordedTimeLayout.setVisibility(View.VISIBLE);
	}

	void hideRecordingDetails()
	{
		recordedTimeLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Hides the main buttons except mapButton, which hideMapButton handles separately.
	 */
	public void hideButtons()
	{
		resolutionButton.setVisibility(View.INVISIBLE);
		whitebalanceButton.setVisibility(View.INVISIBLE);
		focusButton.setVisibility(View.INVISIBLE);
		timelapseButton.setVisibility(View.INVISIBLE);
		fpsButton.setVisibility(View.INVISIBLE);
		gpsButton.setVisibility(View.INVISIBLE);
		recordHistoryButton.setVisibility(View.INVISIBLE);
		microphoneButton.setVisibility(View.INVISIBLE);
		settingsButton.setVisibility(View.INVISIBLE);
	}

    /**
     * Used for the map-only option; the icon id handed on to applyMapOption is non-zero, so the
     * map button takes the image and the label.
     */
    private ImageTextView createMapIconButton(final int iconResId, final int mapOption, final String label)
    {
        ImageTextView imageTextView = new ImageTextView(activity, iconResId, label, null);
        imageTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                applyMapOption(iconResId, mapOption, label, null);
            }
        });
        return imageTextView;
    }

    void hideMaintainOrDeleteIcon()
    {
        maintainOrDeleteImageView.setVisibility(View.GONE);
    }

    /**
     * Turns the camera's white balance names into buttons. Known Camera.Parameters values get an
     * icon and a translated label; any other value gets the auto icon and its raw name. A null
     * list logs the service state and leaves the row as it was, with the rotation list emptied.
     */
    private void buildWhitebalanceViews(List<String> whiteBalanceModes)
    {
    	whitebalanceViews = new ArrayList<>();
        if (whiteBalanceModes != null)
        {
            ArrayList<View> views = new ArrayList<>();
            for (final String whiteBalance : whiteBalanceModes)
            {
                ImageTextView imageTextView;
                switch (whiteBalance)
                {
                    case Camera.Parameters.WHITE_BALANCE_AUTO:
                        imageTextView = createWhitebalanceButton(R.drawable.ic_wb_auto_black_48dp, whiteBalance, activity.getString(R.string.button_whitebalance_auto));
                        break;
                    case Camera.Parameters.WHITE_BALANCE_INCANDESCENT:
                        imageTextView = createWhitebalanceButton(R.drawable.ic_wb_incandescent_black_48dp, whiteBalance, activity.getString(R.string.button_whitebalance_tungsten));
                        break;
                    case Camera.Parameters.WHITE_BALANCE_FLUORESCENT:
                        imageTextView = createWhitebalanceButton(R.drawable.ic_wb_iridescent_black_48dp, whiteBalance, activity.getString(R.string.button_whitebalance_fluorescent));
                        break;
                    case Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT:
                        imageTextView = createWhitebalanceButton(R.drawable.ic_wb_iridescent_black_48dp, whiteBalance, activity.getString(R.string.button_whitebalance_warm));
                        break;
                    case Camera.Parameters.WHITE_BALANCE_DAYLIGHT:
                        imageTextView = createWhitebalanceButton(R.drawable.ic_wb_sunny_black_48dp, whiteBalance, activity.getString(R.string.button_whitebalance_daylight));
                        break;
                    case Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT:
                        imageTextView = createWhitebalanceButton(R.drawable.ic_wb_cloudy_black_48dp, whiteBalance, activity.getString(R.string.button_whitebalance_cloudy));
                        break;
                    case Camera.Parameters.WHITE_BALANCE_TWILIGHT:
                        imageTextView = createWhitebalanceButton(R.drawable.ic_brightness_4_black_48dp, whiteBalance, activity.getString(R.string.button_whitebalance_twilight));
                        break;
                    case Camera.Parameters.WHITE_BALANCE_SHADE:
                        imageTextView = createWhitebalanceButton(R.drawable.ic_tonality_black_48dp, whiteBalance, activity.getString(R.string.button_whitebalance_shade));
                        break;
                    default:
                        imageTextView = createWhitebalanceButton(R.drawable.ic_wb_auto_black_48dp, whiteBalance, whiteBalance);
                        break;
                }
                views.add(imageTextView);
                whitebalanceViews.add(imageTextView);
            }
            showOptionViews(whitebalanceOptionsLayout, views);
        }
        else
        {
            ErrorLogger.logDebugState(service, "Passed a null list to prepare White balance option views !");
        }
    }

    /**
     * The toast takes the controls' current rotation.
     */
    public void showToast(final int messageResId)
    {
        showToastRotated(messageResId, getButtonsRotation());
    }

    /**
     * Places the toast by the exact rotation value: -90 at the right edge, 90 or -270 at the left,
     * 0 at the bottom with a margin of 20% of the screen height, -180 at the top with the same
     * margin. Any other value, such as 180 or 270, leaves wrap-content params with no gravity. On
     * a 1080 x 1920 portrait screen at 0 the margin is 384 px and the text width limit 864 px.
     */
    private void showToastRotated(int messageResId, float deviceRotation)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        toastTextView.setText(messageResId);
        toastTextView.setRotation(deviceRotation);
        FrameLayout.LayoutParams toastParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        if(deviceRotation == -90)
        {
            toastParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            // Sideways text runs along the screen's height, so its width limit is 80% of the
            // height.
            toastTextView.setMaxWidth((int)(screenHeight * 0.8f));
        }
        if(deviceRotation == 90 || deviceRotation == -270)
        {
            toastParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            toastTextView.setMaxWidth((int)(screenHeight * 0.8f));
        }
        if(deviceRotation == 0)
        {
            toastParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            toastParams.bottomMargin = (int)(screenHeight * 0.2f);
            toastTextView.setMaxWidth((int)(screenWidth * 0.8f));
        }

        if(deviceRotation == -180)
        {
            toastParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            toastParams.topMargin = (int)(screenHeight * 0.2f);
            toastTextView.setMaxWidth((int)(screenWidth * 0.8f));
        }
        toastTextView.setLayoutParams(toastParams);
        toastTextView.setGravity(Gravity.CENTER);
        toastTextView.invalidate();
        toastTextView.setVisibility(View.VISIBLE);
        // Each call posts its own hide after 1500 ms, so a toast shown within 1.5 s of an earlier
        // one is hidden when the earlier timer fires.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                toastTextView.setVisibility(View.GONE);
            }
        }, 1500);
    }

    private ImageTextView createWhitebalanceButton(final int iconId, final String whiteBalance, final String line1)
    {
    	ImageTextView imageTextView = new ImageTextView(activity, iconId, line1, null);
    	imageTextView.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			applyWhitebalance(iconId, whiteBalance, line1);
    		}
    	});
    	return imageTextView;
    }

	/**
	 * Restores the white balance button for a stored mode with the same mapping as
	 * buildWhitebalanceViews, so the button matches the chosen option. A null mode or button
	 * leaves it unchanged.
	 */
	private void setWhitebalanceButton(final ImageTextView imageTextView, String whiteBalanceMode)
	{
		if(imageTextView == null || whiteBalanceMode == null)
		{
			return;
		}
		switch (whiteBalanceMode)
        {
        case Camera.Parameters.WHITE_BALANCE_AUTO:
        	imageTextView.setImage(R.drawable.ic_wb_auto_black_48dp);
            imageTextView.setText(activity.getString(R.string.button_whitebalance_auto));
            break;
        case Camera.Parameters.WHITE_BALANCE_INCANDESCENT:
        	imageTextView.setImage(R.drawable.ic_wb_incandescent_black_48dp);
            imageTextView.setText(activity.getString(R.string.button_whitebalance_tungsten));
            break;
        case Camera.Parameters.WHITE_BALANCE_FLUORESCENT:
        	imageTextView.setImage(R.drawable.ic_wb_iridescent_black_48dp);
            imageTextView.setText(activity.getString(R.string.button_whitebalance_fluorescent));
            break;
        case Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT:
        	imageTextView.setImage(R.drawable.ic_wb_iridescent_black_48dp);
            imageTextView.setText(activity.getString(R.string.button_whitebalance_warm));
            break;
        case Camera.Parameters.WHITE_BALANCE_DAYLIGHT:
        	imageTextView.setImage(R.drawable.ic_wb_sunny_black_48dp);
            imageTextView.setText(activity.getString(R.string.button_whitebalance_daylight));
            break;
        case Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT:
        	imageTextView.setImage(R.drawable.ic_wb_cloudy_black_48dp);
            imageTextView.setText(activity.getString(R.string.button_whitebalance_cloudy));
            break;
        case Camera.Parameters.WHITE_BALANCE_TWILIGHT:
        	imageTextView.setImage(R.drawable.ic_brightness_4_black_48dp);
            imageTextView.setText(activity.getString(R.string.button_whitebalance_twilight));
            break;
        case Camera.Parameters.WHITE_BALANCE_SHADE:
        	imageTextView.setImage(R.drawable.ic_tonality_black_48dp);
            imageTextView.setText(activity.getString(R.string.button_whitebalance_shade));
            break;
        default:
        	imageTextView.setImage(R.drawable.ic_wb_auto_black_48dp);
            imageTextView.setText(whiteBalanceMode);
            break;
        }
	}

    /**
     * Besides the icon, recomputes remaining time with audio counted only when isOn. Unlike
     * refreshRemainingTime it ignores timelapseEnabled, which is why applyTimelapse recomputes
     * again after calling it.
     */
    private void setMicrophoneIcon(CustomImageView customImageView, boolean isOn)
    {
        if (isOn)
        {
            customImageView.setImageResource(R.drawable.ic_mic_black_48dp);
        }
        else
        {
            customImageView.setImageResource(R.drawable.ic_mic_off_black_48dp);
        }
        float interval = 0;
        if (service.timelapseInterval > 0)
        {
            // Same interval rule as in refreshRemainingTime: integer fps from the upper range end
            // divided by the timelapse interval, or 0 without one.
            interval = (service.fpsRange[1]/1000)/service.timelapseInterval;
        }
        setRemainingTime(service.camcorderProfile, !isOn, interval);
    }

    /**
     * Camera fps ranges are stored times 1000. A fixed range [30000, 30000] gives "30 fps" over
     * "30"; a variable range [15000, 30000] gives the variable label over "15-30". The button
     * keeps the original array and hands it to the service when tapped.
     */
    private void buildFpsViews(List<int[]> fpsRanges)
    {
    	fpsViews = new ArrayList<>();
        if (fpsRanges != null)
        {
            ArrayList<View> views = new ArrayList<>();
            for (final int[] range : fpsRanges)
            {
            	String line1;
            	String line2;
            	if (range[0] == range[1])
            	{
            		line1 = (range[0]/1000)+" "+activity.getString(R.string.button_fps);
            		line2 = (range[0]/1000)+"";
            	} else
            	{
            		line1 =  activity.getString(R.string.button_variable);
	                line2 = (range[0]/1000)+"-"+(range[1]/1000);
            	}
            	ImageTextView imageTextView = createFpsButton(range, line1, line2);
                views.add(imageTextView);
                fpsViews.add(imageTextView);
            }
            showOptionViews(fpsOptionsLayout, views);
        }
        else
        {
            ErrorLogger.logDebugState(service, "Passed a null list to prepare Fps option views !");
        }
    }

    /**
     * The button shows the choice at once; the service then applies the mode, and
     * refreshPreviewSize is requested afterwards.
     */
    private void applyWhitebalance(int iconId, String whiteBalance, String line1)
    {
        whitebalanceButton.setText(line1);
        whitebalanceButton.setImage(iconId);
        whitebalanceOptionsLayout.setVisibility(View.INVISIBLE);
        service.setWhiteBalance(whiteBalance);
        service.refreshPreviewSize();
    }

    /**
     * Both rows close first. A non-zero icon id comes only from the map-only button and sets the
     * image; the other options set the two text lines. The layout change runs before
     * service.mapMode is updated.
     */
    private void applyMapOption(int iconResId, int mapMode, String line1, String line2)
    {
        mapOptionsBottomLayout.setVisibility(View.INVISIBLE);
        mapOptionsTopLayout.setVisibility(View.INVISIBLE);
        if (iconResId != 0)
        {
            mapButton.setImage(iconResId);
            mapButton.setText(line1);
        }
        else
        {
            mapButton.setText(line1);
            mapButton.setBigText(line2);
        }
        applyMapPreset(mapMode);
        service.mapMode = mapMode;
    }

    /**
     * Keeps only modes whose fps range equals the preview range exactly, so applyFpsOption
     * rebuilds this row after a frame rate change. Every matching mode gets a speed button, and
     * the off button, possibly followed by the setup button, comes right after the mode with
     * multiplier 60. Only the bottom row is filled, and the rotation list is reset even when the
     * inputs are null.
     */
    public void buildTimelapseViews(List<TimelapseMode> timelapseModes, int[] previewFpsRange)
    {
    	timelapseViews = new ArrayList<>();
    	ArrayList<View> views = new ArrayList<>();

    	if(timelapseModes!=null&&previewFpsRange!=null)
        {
            for(int i=0; i<timelapseModes.size(); i++)
            {
                TimelapseMode mode = timelapseModes.get(i);
                // Both ends must match: a mode for [30000, 30000] is dropped while the preview
                // runs at [15000, 30000].
                if (previewFpsRange[0] == mode.fpsRange[0] && previewFpsRange[1] == mode.fpsRange[1])
                {
                    String line1;
                    String line2;
                    float speed;
                    if (mode.tested)
                    {
                        // Custom speeds below 10 show two decimals and larger ones one: 2.5 shows
                        // "2.50", 15 shows "15.0". The button passes realTimelapseFps instead of
                        // timelapseFps.
                        if (mode.realMultiplier < 10)
                        {
                            line2 = String.format(Locale.US, "%.2f", mode.realMultiplier);
                        } else
                        {
                            line2 = String.format(Locale.US, "%.1f", mode.realMultiplier);
                        }
                        line1 = activity.getString(R.string.button_speed);
                        speed = mode.realTimelapseFps;
                    } else
                    {
                        // multiplier is truncated for the label, so 2.5 shows "2x".
                        line2 = ((int) mode.multiplier) + "x";
                        line1 = activity.getString(R.string.button_speed);
                        speed = mode.timelapseFps;
                    }
                    ImageTextView imageTextView = createTimelapseButton(mode, speed, line1, line2);
                    views.add(imageTextView);
                    timelapseViews.add(imageTextView);
                    // The "off" and setup buttons follow the 60x mode
                    if(mode.multiplier == 60)
                    {
                        // Speed 0 marks the off choice; applyTimelapse then restores the
                        // microphone icon from useMicrophone.
                        imageTextView = createTimelapseButton(mode, 0, activity.getString(R.string.button_timelapse), activity.getString(R.string.button_timelapse_off));
                        views.add(imageTextView);
                        timelapseViews.add(imageTextView);
                        // The setup button appears only when at least one mode is still
                        // untested. If no matching mode has multiplier 60, neither the off nor the
                        // setup button is added.
                        if(service!=null&&service.getTimelapseModes()!=null&&service.getTimelapseModes().getAvailableModes(activity).size() > 0)
                        {
                            imageTextView = createTimelapseSetupButton(activity.getString(R.string.button_enable_timelapse), activity.getString(R.string.button_enable_timelapse_gps));
                            views.add(imageTextView);
                            timelapseViews.add(imageTextView);
                        }
                    }
                }
            }
            // The whole list goes to the bottom row; the top timelapse row is not filled here.
            showOptionViews(timelapseOptionsBottomLayout, views);
        } else {
            if(timelapseModes==null)
            {
                ErrorLogger.log("Trying to prepare timelapse option views: timelapseModes == null");
            }
            if(previewFpsRange==null)
            {
                ErrorLogger.log("Trying to prepare timelapse option views: previewFpsRange == null");
            }
            ErrorLogger.logDebugState(service, "Passed a null list to prepare Timelapse option views !");
        }
    }

    private ImageTextView createTimelapseButton(final TimelapseMode mode, final float speed, final String line1, final String line2)
    {
    	ImageTextView imageTextView = new ImageTextView(activity, 0, line1, line2);
    	imageTextView.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			applyTimelapse(mode, speed, line1, line2);
    		}
    	});
    	return imageTextView;
    }

    private ImageTextView createFpsButton(final int[] range, final String line1, final String line2)
    {
    	ImageTextView imageTextView = new ImageTextView(activity, 0, line1, line2);
    	imageTextView.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			applyFpsOption(range, line1, line2);
    		}
    	});
    	return imageTextView;
    }

    // Map modes: 0-4 map on top of the preview, 5 map only, 6-9 preview shrunk beside the map, 10 map off
    private void applyMapPreset(int mapOption)
    {
        // Each mode from 0 to 9 hides the map layout, changes its size and shows it again. Modes 0
        // and 1 set width and height, modes 2 to 4 and 6 to 9 use full height, and mode 5 fills
        // the screen. On a 1920 x 1080 display mode 0 gives 783 x 440 and mode 4 a width of 1280.
        // Modes 6 to 9 shrink the preview to the width share the map leaves: mode 7 gives the map
        // 1/3 and the preview 2/3. Other values change nothing.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        ViewGroup.LayoutParams mapParams = mapFragmentLayout.getLayoutParams();
        switch (mapOption)
        {
            case 0:
                mapFragmentLayout.setVisibility(View.GONE);
                resetMapScale();
                mapParams.width = (int)(displaymetrics.widthPixels / 2.4495f);
                mapParams.height = (int)(displaymetrics.heightPixels / 2.4495f);
                mapFragmentLayout.setLayoutParams(mapParams);
                mapFragmentLayout.setVisibility(View.VISIBLE);
                break;
            case 1:
                mapFragmentLayout.setVisibility(View.GONE);
                resetMapScale();
                mapParams.width = displaymetrics.widthPixels / 2;
                mapParams.height = displaymetrics.heightPixels / 2;
                mapFragmentLayout.setLayoutParams(mapParams);
                mapFragmentLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                mapFragmentLayout.setVisibility(View.GONE);
                resetMapScale();
                mapParams.width = displaymetrics.widthPixels / 3;
                mapParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                mapFragmentLayout.setLayoutParams(mapParams);
                mapFragmentLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                mapFragmentLayout.setVisibility(View.GONE);
                resetMapScale();
                mapParams.width = displaymetrics.widthPixels / 2;
                mapParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                mapFragmentLayout.setLayoutParams(mapParams);
                mapFragmentLayout.setVisibility(View.VISIBLE);
                break;
            case 4:
                mapFragmentLayout.setVisibility(View.GONE);
                resetMapScale();
                mapParams.width = displaymetrics.widthPixels / 3 * 2;
                mapParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                mapFragmentLayout.setLayoutParams(mapParams);
                mapFragmentLayout.setVisibility(View.VISIBLE);
                break;
            case 5:
                mapFragmentLayout.setVisibility(View.GONE);
                // Mode 5 does not reset the preview scale, so a shrink left by modes 6 to 9 stays
                // behind the full-screen map.
                mapParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                mapParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                mapFragmentLayout.setLayoutParams(mapParams);
                mapFragmentLayout.setVisibility(View.VISIBLE);
                break;
            case 6:
                mapFragmentLayout.setVisibility(View.GONE);
                scaleMapThreeQuarters();
                mapParams.width = displaymetrics.widthPixels / 4;
                mapParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                mapFragmentLayout.setLayoutParams(mapParams);
                mapFragmentLayout.setVisibility(View.VISIBLE);
                break;
            case 7:
                mapFragmentLayout.setVisibility(View.GONE);
                scaleMapTwoThirds();
                mapParams.width = displaymetrics.widthPixels / 3;
                mapParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                mapFragmentLayout.setLayoutParams(mapParams);
                mapFragmentLayout.setVisibility(View.VISIBLE);
                break;
            case 8:
                mapFragmentLayout.setVisibility(View.GONE);
                scaleMapHalf();
                mapParams.width = displaymetrics.widthPixels / 2;
                mapParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                mapFragmentLayout.setLayoutParams(mapParams);
                mapFragmentLayout.setVisibility(View.VISIBLE);
                break;
            case 9:
                mapFragmentLayout.setVisibility(View.GONE);
                scaleMapThird();
                mapParams.width = displaymetrics.widthPixels / 3 * 2;
                mapParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                mapFragmentLayout.setLayoutParams(mapParams);
                mapFragmentLayout.setVisibility(View.VISIBLE);
                break;
            // Mode 10 hides the map and returns the preview to full size and position.
            case 10:
                hideMap();
                resetMapScale();
                break;
            default:
                break;
        }
    }

    /**
     * Undoes the shrink of modes 6 to 9: full scale and no horizontal shift.
     */
    private void resetMapScale()
    {
        floatingPreviewLayout.animate()
                .scaleX(1)
                .scaleY(1)
                .translationX(0)
                .start();
    }

    /**
     * Scales the preview to 2/3 and shifts it so its left edge stays at the container's left,
     * given the default centre pivot. With a width of 1800 px the scaled view spans 300 to 1500,
     * and the shift of 1200 - 900 = 300 moves it to 0 to 1200.
     */
    private void scaleMapTwoThirds()
    {
        int previewWidth = floatingPreviewLayout.getWidth();
        int translationInPixels =  ( (previewWidth / 3) * 2 )  - ( previewWidth / 2 );

        floatingPreviewLayout.animate()
                .scaleX(0.6666667f)
                .scaleY(0.6666667f)
                .translationX(-translationInPixels)
                .start();
    }

    /**
     * With a width of 1800 px the shift is 900 - 450 = 450, moving the half-size view from
     * 450..1350 to 0..900.
     */
    private void scaleMapHalf()
    {
        int previewWidth = floatingPreviewLayout.getWidth();
        int translationInPixels =  ( (previewWidth / 2) - (previewWidth / 4) );

        floatingPreviewLayout.animate()
                .scaleX(0.5f)
                .scaleY(0.5f)
                .translationX(-translationInPixels)
                .start();
    }

    /**
     * A third of the width is exactly the gap a one-third scale leaves on each side: 1800 px gives
     * a 600 px view at 600..1200, shifted to 0..600.
     */
    private void scaleMapThird()
    {
        int translationInPixels = floatingPreviewLayout.getWidth() / 3;

        floatingPreviewLayout.animate()
                .scaleX(0.33333334f)
                .scaleY(0.33333334f)
                .translationX(-translationInPixels)
                .start();
    }

    /**
     * The shift is half of the quarter width: 1800 px gives 450 - 225 = 225, moving the 1350 px
     * view from 225..1575 to 0..1350.
     */
    private void scaleMapThreeQuarters()
    {
        float quarterWidth = floatingPreviewLayout.getWidth() * 0.25f;

        floatingPreviewLayout.animate()
                .scaleX(0.75f)
                .scaleY(0.75f)
                .translationX(-(quarterWidth - 0.5f * quarterWidth))
                .start();
    }

    /**
     * Updates the button, closes both rows and hands the mode and speed to the service before
     * reading service.timelapseInterval back. A non-zero speed shows the microphone as off without
     * changing useMicrophone, and speed 0 shows its stored state. The final estimate uses the
     * service's timelapseEnabled, so it follows the mode the service has just taken.
     */
    public void applyTimelapse(final TimelapseMode mode, final float speed, final String line1, final String line2)
    {
    	if(timelapseButton!=null)
    	{
    		timelapseButton.setText(line1);
    		timelapseButton.setBigText(line2);
    	}
    	timelapseOptionsBottomLayout.setVisibility(View.INVISIBLE);
        timelapseOptionsTopLayout.setVisibility(View.INVISIBLE);
    	service.setTimelapse(mode, speed);
    	float interval = 0;
        if (speed != 0)
        {
            setMicrophoneIcon(microphoneButton, false);
        }
        else
        {
            setMicrophoneIcon(microphoneButton, service.useMicrophone);
        }
        if (service.timelapseInterval > 0)
        {
            interval = (service.fpsRange[1]/1000)/service.timelapseInterval;
        }
        setRemainingTime(service.camcorderProfile, !service.useMicrophone || service.timelapseEnabled, interval);
    }

    /**
     * After the service takes the new range and refreshes the preview size, the timelapse row is
     * rebuilt because its modes are filtered by service.fpsRange.
     */
    public void applyFpsOption(int[] range, String line1, String line2)
    {
        fpsButton.setText(line1);
    	fpsButton.setBigText(line2);
    	fpsOptionsLayout.setVisibility(View.INVISIBLE);
    	service.setFpsRange(range);
    	service.refreshPreviewSize();
    	if(service.getTimelapseModes()!=null)
    	{
    		buildTimelapseViews(service.getTimelapseModes().getModes(activity), service.fpsRange);
    	}
    }

    /**
     * refreshButtons passes service.timelapseInterval as speed. With range[1] 30000 and speed 2
     * the label is 15x; with speed 4, 30 / 4 = 7.5 is truncated to 7x. Speed 0 shows the off
     * label, and a null button leaves nothing changed.
     */
    public void setTimelapseButton(int[] range, float speed)
    {
    	if(timelapseButton!=null)
    	{
	        if (speed == 0)
	        {
	            timelapseButton.setBigText(activity.getString(R.string.button_timelapse_off));
	            timelapseButton.setText(activity.getString(R.string.button_timelapse));
	        }
	        else
	        {
	        	timelapseButton.setBigText((int)(range[1]/1000/speed)+"x");
	        	timelapseButton.setText(activity.getString(R.string.button_faster));
	        }
    	}
    }

    /**
     * Same labelling as buildFpsViews. The labels are built before the null check on fpsButton, so
     * range has to be non-null even when the button is not bound.
     */
    public void setFpsButton(int[] range)
    {
    	String bigText;
    	String text;
    	if(range[0] == range[1])
    	{
        	text = (range[0]/1000)+" "+activity.getString(R.string.button_fps);
        	bigText = (range[0]/1000)+"";
    	} else
    	{
    		text = activity.getString(R.string.button_variable);
        	bigText = (range[0]/1000)+"-"+(range[1]/1000);
    	}
    	if(fpsButton!=null)
    	{
    		fpsButton.setBigText(bigText);
    		fpsButton.setText(text);
    	}
    }

    /**
     * Restores the focus button for a stored mode with the mapping used by buildFocusViews;
     * unknown modes show their raw name with the auto-focus icon, and a null mode or button is
     * ignored.
     */
    private void setFocusButton(ImageTextView imageTextView, String focusMode)
    {
    	if(imageTextView == null || focusMode == null)
    	{
    		return;
    	}
        switch (focusMode)
        {
        case Camera.Parameters.FOCUS_MODE_AUTO:
        	imageTextView.setImage(R.drawable.ic_center_focus_weak_black_48dp);
            imageTextView.setText(activity.getString(R.string.button_focus_auto));
            break;
        case Camera.Parameters.FOCUS_MODE_INFINITY:
        	imageTextView.setImage(R.drawable.ic_infinity_black_48dp);
            imageTextView.setText(activity.getString(R.string.button_focus_infinity));
            break;
        case Camera.Parameters.FOCUS_MODE_MACRO:
        	imageTextView.setImage(R.drawable.ic_local_florist_black_48dp);
            imageTextView.setText(activity.getString(R.string.button_focus_macro));
            break;
        case Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO:
        	imageTextView.setImage(R.drawable.ic_movie_black_48dp);
            imageTextView.setText(activity.getString(R.string.button_focus_continuous_video));
            break;
        case Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE:
        	imageTextView.setImage(R.drawable.ic_wallpaper_black_48dp);
            imageTextView.setText(activity.getString(R.string.button_focus_continuous_picture));
            break;
        default:
        	imageTextView.setImage(R.drawable.ic_center_focus_weak_black_48dp);
            imageTextView.setText(focusMode);
            break;
        }
    }

	/**
	 * One button per supported focus mode; a null list logs the service state and leaves the row
	 * as it was, with the rotation list emptied.
	 */
	private void buildFocusViews(List<String> focusModes)
    {
    	focusViews = new ArrayList<>();
        if (focusModes != null)
        {
            ArrayList<View> views = new ArrayList<>();
            for (final String focusMode : focusModes)
            {
            	ImageTextView imageTextView;
            	switch (focusMode)
                {
                case Camera.Parameters.FOCUS_MODE_AUTO:
                	imageTextView = createFocusButton(R.drawable.ic_center_focus_weak_black_48dp, focusMode, activity.getString(R.string.button_focus_auto));
                    break;
                case Camera.Parameters.FOCUS_MODE_INFINITY:
                	imageTextView = createFocusButton(R.drawable.ic_infinity_black_48dp, focusMode, activity.getString(R.string.button_focus_infinity));
                    break;
                case Camera.Parameters.FOCUS_MODE_MACRO:
                	imageTextView = createFocusButton(R.drawable.ic_local_florist_black_48dp, focusMode, activity.getString(R.string.button_focus_macro));
                    break;
                case Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO:
                	imageTextView = createFocusButton(R.drawable.ic_movie_black_48dp, focusMode, activity.getString(R.string.button_focus_continuous_video));
                    break;
                case Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE:
                	imageTextView = createFocusButton(R.drawable.ic_wallpaper_black_48dp, focusMode, activity.getString(R.string.button_focus_continuous_picture));
                    break;
                default:
                	imageTextView = createFocusButton(R.drawable.ic_center_focus_weak_black_48dp, focusMode, focusMode);
                    break;
                }
                views.add(imageTextView);
                focusViews.add(imageTextView);
            }
            showOptionViews(focusOptionsLayout, views);
        }
        else
        {
            ErrorLogger.logDebugState(service, "Passed a null list to prepare Focus option views !");
        }
    }

    private ImageTextView createFocusButton(final int iconId, final String focusMode, final String line1)
    {
    	ImageTextView imageTextView = new ImageTextView(activity, iconId, line1, null);
    	imageTextView.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			applyFocus(iconId, focusMode, line1);
    		}
    	});
    	return imageTextView;
    }

    /**
     * The button shows the choice first; the service then applies the mode and refreshes the
     * preview size.
     */
    private void applyFocus(int iconId, String focusMode, String line1)
    {
    	focusButton.setText(line1);
    	focusButton.setImage(iconId);
    	focusOptionsLayout.setVisibility(View.INVISIBLE);
    	service.setFocusMode(focusMode);
        service.refreshPreviewSize();
    }

    /**
     * The label depends on frame width alone: 640, 704 and 720 all count as SD, and unlisted
     * widths get the generic label. Unlike the other builders, a null list leaves resolutionViews
     * as it was instead of emptying it.
     */
    private void buildResolutionViews(ArrayList<CamcorderProfile> camcorderProfiles)
    {
        if (camcorderProfiles != null)
        {
            resolutionViews = new ArrayList<>();
            ArrayList<View> views = new ArrayList<>();
            for (CamcorderProfile camcorderProfile : camcorderProfiles)
            {
                ErrorLogger.log("Preparing resolution button for: "+camcorderProfile.videoFrameWidth+"x"+camcorderProfile.videoFrameHeight);
                String resolutionName;
                switch (camcorderProfile.videoFrameWidth)
                {
                	case (176):
                		resolutionName = activity.getString(R.string.button_resolution_qcif);
                		break;
                	case (320):
                		resolutionName = activity.getString(R.string.button_resolution_qvga);
                		break;
                	case (352):
                		resolutionName = activity.getString(R.string.button_resolution_cif);
                		break;
                	case (640):
                	case (704):
                	case (720):
                		resolutionName = activity.getString(R.string.button_resolution_sd);
                		break;
                	case (1280):
                		resolutionName = activity.getString(R.string.button_resolution_hd);
                		break;
                	case (1920):
                		resolutionName = activity.getString(R.string.button_resolution_full_hd);
                		break;
                	case (3840):
                		resolutionName = activity.getString(R.string.button_resolution_4k);
                		break;
                    default:
                    	resolutionName = activity.getString(R.string.button_resolution_res);
                        break;
                }
                ImageTextView imageTextView = createResolutionButton(camcorderProfile, resolutionName);
                views.add(imageTextView);
                resolutionViews.add(imageTextView);
            }
            showOptionViews(resolutionOptionsLayout, views);
        }
        else
        {
            ErrorLogger.logDebugState(service, "Passed a null list to prepare Resolution option views !");
        }
    }

    private ImageTextView createResolutionButton(final CamcorderProfile camcorderProfile, final String resolution)
    {
        ImageTextView imageTextView = new ImageTextView(activity, resolution , "", camcorderProfile.videoFrameWidth+"", "x", camcorderProfile.videoFrameHeight+"");
        imageTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Remaining time is recomputed with the tapped profile whether or not
            	// applyResolution returned early.
            	applyResolution(camcorderProfile, resolution);
                float interval = 0;
            	if (service.timelapseInterval > 0)
                {
                    interval = (service.fpsRange[1]/1000)/service.timelapseInterval;
                }
                setRemainingTime(camcorderProfile, !service.useMicrophone || service.timelapseEnabled, interval);
            }
        });
        return imageTextView;
    }

    /**
     * Needs the open camera because Camera.Size is an inner class created through a Camera
     * instance. The best preview size for the profile's frame size is picked from the service's
     * supported sizes and applied before the preview is refreshed. Without a service or camera
     * nothing changes, not even the button.
     */
    private void applyResolution(CamcorderProfile camcorderProfile, String line1)
    {
    	if(service == null||service.camera == null)
        {
            return;
        }
    	resolutionButton.setLines(camcorderProfile.videoFrameWidth+"", "x", camcorderProfile.videoFrameHeight+"");
    	resolutionButton.setText(line1);
    	resolutionOptionsLayout.setVisibility(View.INVISIBLE);
        service.camcorderProfile = camcorderProfile;
        Camera.Size optSize = CameraHelper.findBestPreviewSize(service.camera.new Size(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight), service.previewSizes);
        service.setPreviewSize(optSize.width, optSize.height);
        service.refreshPreviewSize();
    }

    /**
     * Shows the stored profile's frame size with the generic resolution label rather than the
     * named one the option buttons carry.
     */
    private void setResolutionButton(ImageTextView imageTextView, CamcorderProfile camcorderProfile)
    {
        if (imageTextView != null && camcorderProfile != null)
        {
            imageTextView.setLines(camcorderProfile.videoFrameWidth+"", "x", camcorderProfile.videoFrameHeight+"");
            imageTextView.setText(activity.getString(R.string.button_resolution));
        }
    }

    /**
     * Skipped entirely while rotationFinished is false, that is before collectMainButtons or while
     * a rotation started here is running. Shown main views are animated whenever the flag allows;
     * an option list is skipped when its first view already has the target rotation, and hidden
     * views keep their old rotation.
     */
    public void animateViewsOnRotate(float rotation)
    {
        if (rotationFinished)
        {
            try
            {
                if (mainButtons != null && mainButtons.size() > 0)
                {
                    for (View view : mainButtons)
                    {
                        if (view.isShown())
                        {
                            view.animate().rotation(rotation).setListener(rotationListener).start();
                        }
                    }
                }
                if (resolutionViews != null && resolutionViews.size() > 0 && resolutionViews.get(0).getRotation() != rotation)
                {
                    for (View view : resolutionViews)
                    {
                        if (view.isShown())
                        {
                            view.animate().rotation(rotation).setListener(rotationListener).start();
                        }
                    }
                }
                if (whitebalanceViews != null && whitebalanceViews.size() > 0 && whitebalanceViews.get(0).getRotation() != rotation)
                {
                    for (View view : whitebalanceViews)
                    {
                        if (view.isShown())
                        {
                            view.animate().rotation(rotation).setListener(rotationListener).start();
                        }
                    }
                }
                if (focusViews != null && focusViews.size() > 0 && focusViews.get(0).getRotation() != rotation)
                {
                    for (View view : focusViews)
                    {
                        if (view.isShown())
                        {
                            view.animate().rotation(rotation).setListener(rotationListener).start();
                        }
                    }
                }
                if (timelapseViews != null && timelapseViews.size() > 0 && timelapseViews.get(0).getRotation() != rotation)
                {
                    for (View view : timelapseViews)
                    {
                        if (view.isShown())
                        {
                            view.animate().rotation(rotation).setListener(rotationListener).start();
                        }
                    }
                }
                if (fpsViews != null && fpsViews.size() > 0 && fpsViews.get(0).getRotation() != rotation)
                {
                    for (View view : fpsViews)
                    {
                        if (view.isShown())
                        {
                            view.animate().rotation(rotation).setListener(rotationListener).start();
                        }
                    }
                }
                if (mapViews != null && mapViews.size() > 0 && mapViews.get(0).getRotation() != rotation)
                {
                    for (View view : mapViews)
                    {
                        if (view.isShown())
                        {
                            view.animate().rotation(rotation).setListener(rotationListener).start();
                        }
                    }
                }
                // Only 90 and 270 shift the layout sideways, by the
                // recording_layout_translate_x_amount dimension in pixels; -90, 0 and 180 put it
                // back at 0.
                if (recordedTimeLayout != null && recordedTimeLayout.getRotation() != rotation && recordedTimeLayout.isShown())
                {
                    // In landscape rotations the recording time layout is shifted sideways
                    float translationX = rotation != 0 && rotation != 180 && (rotation == 90 || rotation == 270)
                            ? activity.getResources().getDimensionPixelSize(R.dimen.recording_layout_translate_x_amount)
                            : 0;
                    recordedTimeLayout.animate().rotation(rotation).translationX(translationX).setListener(rotationListener).start();
                }
            }
            catch (ConcurrentModificationException e)
            {
                ErrorLogger.log("Exception while animateViewsOnRotate(): " + e.toString());
            }
        }
    }

    /**
     * Estimates recording time from the bytes the recording directory can still take. With a fixed
     * limit the estimate uses the smaller of real free space and what the limit still allows: a
     * 2000 MB limit with 1500 MB used and 10 GB free gives 500 MB. Without a directory or profile
     * the readout keeps its old values.
     */
    private void setRemainingTime(CamcorderProfile camcorderProfile, boolean withoutAudio, float interval)
    {
        File directoryToSave = RecordingFiles.getRecordingDirectory(activity);
        if (directoryToSave != null && camcorderProfile != null)
        {
            long freeSpace = directoryToSave.getFreeSpace();
            long occupiedBytes = RecordingFiles.getOccupiedBytes(activity);
            int maxOccupiedSpace = PreferenceStore.getFixedSpaceSize(activity);
            // A fixed space limit caps the usable space at what is left of it
            if (maxOccupiedSpace > 0)
            {
                // Long arithmetic keeps large limits from overflowing: 4096 MB is 2^32 bytes,
                // beyond the int range.
                long maxOccupiedBytes = maxOccupiedSpace * 1024L * 1024L;
                long remainingBytes;
                if (maxOccupiedBytes > occupiedBytes)
                {
                    remainingBytes = maxOccupiedBytes - occupiedBytes;
                } else
                {
                    // Usage at or above the limit counts as nothing left, so the estimate is made
                    // for 0 bytes.
                    remainingBytes = 0L;
                }
                if (remainingBytes < freeSpace)
                {
                    freeSpace = remainingBytes;
                }
            }
            TimeCode remainingTime = RecordingFiles.computeRemainingTime(freeSpace, camcorderProfile, withoutAudio, interval);
            remainingHoursTextView.setText(remainingTime.getHours());
            remainingMinTextView.setText(remainingTime.getMinutes());
            remainingSecTextView.setText(remainingTime.getSeconds());
            // Visibility is changed only when it differs, so the readouts appear with the first
            // successful estimate and stay visible.
            if (remainingHoursTextView.getVisibility() != View.VISIBLE)
                remainingHoursTextView.setVisibility(View.VISIBLE);
            if (remainingHoursLabelTextView.getVisibility() != View.VISIBLE)
                remainingHoursLabelTextView.setVisibility(View.VISIBLE);
            if (remainingMinTextView.getVisibility() != View.VISIBLE)
                remainingMinTextView.setVisibility(View.VISIBLE);
            if (remainingMinLabelTextView.getVisibility() != View.VISIBLE)
                remainingMinLabelTextView.setVisibility(View.VISIBLE);
            if (remainingSecTextView.getVisibility() != View.VISIBLE)
                remainingSecTextView.setVisibility(View.VISIBLE);
            if (remainingSecLabelTextView.getVisibility() != View.VISIBLE)
                remainingSecLabelTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            if (directoryToSave == null)
            {
                ErrorLogger.log("setRemainigTime() directory to save == null");
            }
            if (camcorderProfile == null)
            {
                ErrorLogger.log("setRemainigTime() camcorderProfile == null");
            }
            ErrorLogger.log("Potential Null Pointer Exception at computeRemainigTimeLeft() where directoryToSave isNull: " + (directoryToSave == null) + " and camcorderProfile isNull: " + (camcorderProfile == null));
        }
    }
}
