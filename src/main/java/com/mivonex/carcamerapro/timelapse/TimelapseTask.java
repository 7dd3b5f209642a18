/*
 * Runs test recordings on a background thread, one for each selected timelapse mode, and stores
 * the measured speed-up in that mode. doInBackground walks modes and selected in step. For each
 * chosen mode, recordMode posts the fps and timelapse settings and the recording start to the UI
 * thread, then waits until setSessionDone reports the session finished or the task is cancelled.
 * The test video is deleted in each branch, and a result is stored only when the recorder has
 * already stopped. onPostExecute or onCancelled then calls finishRecording, which refreshes the
 * mode lists and restores the normal recording UI and max duration.
 */
package com.mivonex.carcamerapro.timelapse;

import android.os.AsyncTask;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.PreviewService;
import com.mivonex.carcamerapro.util.AppUtils;
import com.mivonex.carcamerapro.util.PreferenceStore;
import com.mivonex.carcamerapro.util.RecordingFiles;

import java.util.ArrayList;

public class TimelapseTask extends AsyncTask {

    private final PreviewService previewService;
    private final ArrayList<TimelapseMode> modes;
    /**
     * Indexed in step with modes, so it must be at least as long as modes; only entries set true
     * are recorded and counted.
     */
    private final boolean[] selected;
    private int currentIndex;
    private int remainingSeconds;
    private int totalCount;
    private int processedCount;
    private String progressMessage;
    /**
     * Written by setSessionDone from another thread and polled by the background loop, so it is
     * volatile.
     */
    private volatile boolean sessionDone;

    public TimelapseTask(PreviewService previewService, ArrayList<TimelapseMode> modes, boolean[] selected) {
        this.previewService = previewService;
        this.modes = modes;
        this.selected = selected;
    }

    /**
     * Runs on the UI thread from onPostExecute or onCancelled. refreshModes comes first so the
     * rebuilt timelapse views show the new results, and the max duration is reset from preferences
     * because recordMode replaced it with the test length.
     */
    private void finishRecording() {
        if (previewService != null && previewService.getActivity() != null) {
            // Refresh the modes list
            previewService.getTimelapseModes().refreshModes(previewService.getActivity());

            // Update the mode selection
            previewService.userInterface.buildTimelapseViews(previewService.getTimelapseModes().getModes(previewService.getActivity()), previewService.fpsRange);
            previewService.setTimelapse(null, 0);

            // Update the recording info
            previewService.userInterface.setTimelapseButton(previewService.fpsRange, 0);

            // Update the fps text field
            previewService.userInterface.setFpsButton(previewService.fpsRange);

            // Finished recording timelapse
            previewService.clearTimelapseTask();

            // Make quick settings visible
            previewService.userInterface.showButtons();

            // Reset max duration in the settings
            previewService.setMaxDuration(PreferenceStore.getVideoFileDuration(previewService.getActivity()));

        }

    }

    /**
     * Deletes the test recording. True only when the service, its activity and the video file all
     * exist and RecordingFiles.deleteFile returns true. The && chain skips the delete if an earlier
     * check fails.
     */
    private boolean deleteTestRecording() {
        return previewService != null && previewService.getActivity() != null
                && previewService.getVideoFile() != null
                && RecordingFiles.deleteFile(previewService.getActivity(), previewService.getVideoFile());
    }

    /**
     * cancel(true) interrupts the background thread, but sleepMs swallows the interrupt, so the
     * loops notice the stop only at their isCancelled checks.
     */
    public void stop() {
        cancel(true);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // With no modes or no selection nothing is recorded, and onPostExecute still runs
        // finishRecording.
        if (this.modes == null || this.selected == null) return null;

        for (int i = 0; i < modes.size(); i++) {
            if (!selected[i]) continue;
            if (isCancelled()) break;

            final int[] fpsRange = modes.get(i).fpsRange;
            final float timelapseFps = modes.get(i).timelapseFps;

            // Raised before recording so the progress text names the mode now under test, for
            // example "1 of 3".
            processedCount++;
            // Tells recordMode which entry in modes receives the measured values.
            currentIndex = i;
            publishProgress();

            // Do the recording for this mode
            recordMode(timelapseFps, fpsRange);
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this on the UI thread, instead of onPostExecute, once doInBackground has
        // returned after a cancel.
        if (previewService != null) {
            previewService.stopRecording(false);
            finishRecording();
        }
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object o) {
        // hide the dialog
        if (previewService != null && previewService.getProgressDialog() != null && previewService.getProgressDialog().isShowing()) {
            previewService.getProgressDialog().dismiss();
        }

        finishRecording();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        previewService.showProgressDialog();
        currentIndex = 0;
        totalCount = 0;
        processedCount = 0;
        for (boolean checked : this.selected) {
            if (checked) totalCount++;
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // remainingSeconds is set once per mode in recordMode, so this shows that test's full
        // length, for example 100 s for a 2x test of 50 s.
        String progressMessage = previewService.getString(R.string.timelapse_calculating_dialog_message) + " " + processedCount + " " + previewService.getString(R.string.timelapse_of_dialog_message) + " " + totalCount;
        // If there's a current time show that too
        if (remainingSeconds > 0) {
            String durationMessage = AppUtils.formatDuration(remainingSeconds * 1000).toString();
            progressMessage += previewService.getString(R.string.timelapse_current_time_to_record);
            progressMessage += " " + durationMessage;
        }
        this.progressMessage = progressMessage;

        if (previewService.getProgressDialog() != null) {
            previewService.getProgressDialog().setMessage(progressMessage);
        }
    }

    private void recordMode(final float timelapseFps, final int[] fpsRange) {
        sessionDone = false;


        // Recomputes the multiplier from the range and the target fps: {15000, 30000} at 15.0 fps
        // gives 30 / 15 = 2, which picks a 50 s test. A value with no match keeps 10 s. These
        // lengths equal the secondsToRecord values of TimelapseManager's defaults.
        float multiplier = fpsRange[1] / 1000 / timelapseFps;

        int testDuration = 10;
        if (multiplier == 2) {
            testDuration = 50;
        }
        if (multiplier == 3) {
            testDuration = 100;
        }
        if (multiplier == 5) {
            testDuration = 60;
        }
        if (multiplier == 10) {
            testDuration = 30;
        }
        if (multiplier == 30) {
            testDuration = 10;
        }
        if (multiplier == 60) {
            testDuration = 6;
        }


        // Expected real recording time, for example 50 s x 2 = 100 s, which also sets the first
        // wait below.
        this.remainingSeconds = (int) (testDuration * multiplier);
        publishProgress();

        // Show this fps range
        previewService.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                previewService.userInterface.applyFpsOption(fpsRange, (fpsRange[1] / 1000) + " FPS", (fpsRange[1] / 1000) + "");
            }
        });

        sleepMs(500);

        previewService.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                previewService.userInterface.applyTimelapse(null, timelapseFps, "Faster", multiplier + "x");
            }
        });

        sleepMs(500);
        // A stop during the pauses above was taken by their sleeps, so no recording starts.
        if (isCancelled()) return;

        final int finalTestDuration = testDuration;
        // Prepare and start a recording with the given config
        previewService.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The test length becomes the recorder's max duration so the recording ends by
                // itself; finishRecording restores the stored value afterwards.
                previewService.setMaxDuration(finalTestDuration);
                previewService.prepareMediaRecorder(previewService.getCamcorderProfile());
                previewService.startRecording();

                // Hide quick settings
                previewService.userInterface.hideButtons();
            }
        });

        // Wait for the recording to finish
        sleepMs((this.remainingSeconds * 1000) + 250);
        // After the expected time plus 250 ms, polls once a second until the session is reported
        // done or the task is cancelled.
        while (!sessionDone && !isCancelled()) {
            sleepMs(1000);
        }

        // A cancelled test has its file deleted and its path passed to the media scanner, and no
        // result is stored.
        if (isCancelled()) {
            final String videoPath = previewService.getVideoFile().getPath();
            deleteTestRecording();
            RecordingFiles.scanMediaFile(previewService.getActivity(), videoPath);
        } else {
            // If the service still reports recording, the stop is posted to the UI thread and the
            // file is discarded without storing a result.
            if (previewService.isRecording) {
                // Stop the recording on the main thread
                previewService.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        previewService.stopRecording(false);
                    }
                });

                final String videoPath = previewService.getVideoFile().getPath();
                deleteTestRecording();
                RecordingFiles.scanMediaFile(previewService.getActivity(), videoPath);
            } else {
                final String videoPath = previewService.getVideoFile().getPath();
                deleteTestRecording();
                RecordingFiles.scanMediaFile(previewService.getActivity(), videoPath);

                // The measured speed-up is the recorded length over the test length. A 98 s
                // recording from a 50 s test gives 1.96, and computeTimelapseFps({15000, 30000},
                // 1.96) gives 30 / 1.96 ≈ 15.3 fps.
                float recordedDuration = previewService.getLastDurationSeconds();
                final float realMultiplier = recordedDuration / testDuration;
                float realTimelapseFps = TimelapseManager.computeTimelapseFps(fpsRange, realMultiplier);

                // Update this timelapse mode
                modes.get(currentIndex).tested = true;
                // The results go into the TimelapseMode object held in modes, so any list holding
                // that same object sees them.
                modes.get(currentIndex).realMultiplier = realMultiplier;
                modes.get(currentIndex).realTimelapseFps = realTimelapseFps;
            }

            // Pause between recordings
            sleepMs(1000);
        }
    }

    /**
     * An interrupt ends the sleep early and is swallowed, and catching InterruptedException leaves
     * the interrupt flag cleared.
     */
    private void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interruption is ignored
        }
    }

    /**
     * Setting true ends the polling loop in recordMode, and recordMode sets it back to false at
     * the start of each test.
     */
    public void setSessionDone(boolean sessionDone, boolean isCancelled) {
        this.sessionDone = sessionDone;
    }

    /**
     * progressMessage is null until the first progress update has run.
     */
    public void showProgressMessage() {
        // Re-applies the last progress message to the dialog
        previewService.getProgressDialog().setMessage(progressMessage);
    }
}
