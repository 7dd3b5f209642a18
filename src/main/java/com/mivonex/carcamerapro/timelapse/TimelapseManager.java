/*
 * Keeps the list of timelapse modes, the subset not yet tested and display labels for that subset,
 * and persists all modes as JSON in the activity's private preferences. loadModes reads saved
 * modes or builds defaults from the fps ranges given to the constructor. refreshModes folds test
 * results back in, rebuilds the untested list, saves, and rebuilds labels, and the getters trigger
 * it on first use. availableModes holds the same TimelapseMode objects as modes, so a flag set
 * through one is seen through the other. labels[i] describes availableModes.get(i), not
 * modes.get(i).
 */
package com.mivonex.carcamerapro.timelapse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.util.ErrorLogger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TimelapseManager {
    private List<TimelapseMode> modes;
    private ArrayList<TimelapseMode> availableModes;
    private String[] labels;
    /**
     * Read only by createDefaultModes, so only when nothing is saved; the upper bound of each
     * range divided by 1000 gives whole fps.
     */
    private List<int[]> fpsRanges;

    public TimelapseManager(List<int[]> fpsRangeList) {
        if (fpsRangeList != null) {
            ErrorLogger.log("Creating TimelapseManager with fpsRangeList size: " + fpsRangeList.size());
        } else {
            ErrorLogger.log("Creating TimelapseManager with fpsRangeList null");
        }
        this.fpsRanges = fpsRangeList;
    }

    /**
     * Divides the range's upper bound, cut to whole fps by integer division, by the multiplier.
     * Example: {15000, 30000} with 3 gives 30 / 3 = 10.0, and {15000, 29970} with 3 gives 29 / 3 ≈
     * 9.67. A null range returns -1.
     */
    static float computeTimelapseFps(int[] fpsRange, float multiplier) {
        float output = -1;
        if (fpsRange != null) {
            output = (fpsRange[1] / 1000) / multiplier;
        }
        return output;
    }

    public void loadModes(Activity activity) {
        this.modes = readSavedModes(activity);
        // If there were no saved modes, create the default ones
        if (this.modes == null) {
            modes = createDefaultModes();
        }

        // Add untested modes to availableModes list
        this.availableModes = new ArrayList<>();
        // Only untested modes are offered for testing; tested ones stay in modes with their
        // measured values.
        for (TimelapseMode mode : this.modes) {
            if (!mode.tested) {
                this.availableModes.add(mode);
            }
        }
    }

    private ArrayList<TimelapseMode> readSavedModes(Activity activity) {
        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
        // Same key that saveModes writes. With nothing stored the string is null, Gson returns
        // null, and loadModes falls back to the defaults.
        String modesJson = settings.getString("timelapse_modes_key", null);
        Type listType = new TypeToken<List<TimelapseMode>>() {
        }.getType();
        return new Gson().fromJson(modesJson, listType);
    }

    public List<TimelapseMode> getModes(Activity activity) {
        if (this.modes == null) refreshModes(activity);
        if (this.modes == null) {
            loadModes(activity);
            buildLabels(activity);
        }

        return this.modes;
    }


    public String[] getLabels(Activity activity) {
        if (this.labels == null) refreshModes(activity);
        return this.labels;
    }

    /**
     * Loads on the first call only; later calls return the cached list without reading preferences
     * again.
     */
    public ArrayList<TimelapseMode> getAvailableModes(Activity activity) {
        if (this.availableModes != null) {
            return this.availableModes;
        }

        refreshModes(activity);
        return this.availableModes;
    }

    public void refreshModes(Activity activity) {
        // If availableModes have been loaded, copy test results into the matching modes
        if (this.availableModes != null) {
            for (TimelapseMode tm : this.availableModes) {
                for (TimelapseMode newTm : this.modes) {
                    if (tm.tested && tm.fpsRange == newTm.fpsRange && tm.multiplier == newTm.multiplier) {
                        newTm.tested = true;
                        newTm.realMultiplier = tm.realMultiplier;
                        newTm.realTimelapseFps = tm.realTimelapseFps;
                    }
                }
            }

            // Get rid of tested modes and add the untested ones again
            this.availableModes.clear();
            // The list is rebuilt from modes, then all modes, tested or not, are saved so measured
            // values persist and a later loadModes leaves the tested ones out again.
            for (TimelapseMode tm : this.modes) {
                if (!tm.tested) {
                    this.availableModes.add(tm);
                }
            }


            // Now store all the modes including tested and un-tested ones
            saveModes(activity, this.modes);

        } else {
            // Otherwise load modes from preferences
            loadModes(activity);
        }

        // Rebuild labels
        buildLabels(activity);
    }

    /**
     * Six modes per fps range, each with a multiplier and a test length in seconds. For {15000,
     * 30000} the first is 2x at 15.0 fps with 50 s, which getRecordDuration turns into 100 s.
     */
    private ArrayList<TimelapseMode> createDefaultModes() {
        ArrayList<TimelapseMode> defaultModes = new ArrayList<>();
        for (int[] f : this.fpsRanges) {
            defaultModes.add(new TimelapseMode(f, 2, computeTimelapseFps(f, 2), 50, false));
            defaultModes.add(new TimelapseMode(f, 3, computeTimelapseFps(f, 3), 100, false));
            defaultModes.add(new TimelapseMode(f, 5, computeTimelapseFps(f, 5), 60, false));
            defaultModes.add(new TimelapseMode(f, 10, computeTimelapseFps(f, 10), 30, false));
            defaultModes.add(new TimelapseMode(f, 30, computeTimelapseFps(f, 30), 10, false));
            defaultModes.add(new TimelapseMode(f, 60, computeTimelapseFps(f, 60), 6, false));
        }
        return defaultModes;
    }

    private void saveModes(Activity activity, List<TimelapseMode> modesToSave) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        String modesJson = new Gson().toJson(modesToSave);
        editor.putString("timelapse_modes_key", modesJson);
        // apply() writes to disk asynchronously, while readSavedModes sees the new value at once
        // through the in-memory preferences.
        editor.apply();
    }


    private void buildLabels(Context context) {
        List<String> labelList = new ArrayList<>();

        // Only loadModes sets modes, and it sets availableModes at the same time, so checking
        // modes alone is enough before the loop.
        if (this.modes == null) {
            this.labels = new String[]{};
            return;
        }

        for (TimelapseMode m : this.availableModes) {
            // Whole fps from integer division: {15000, 30000} gives "15-30", while a fixed range
            // such as {30000, 30000} gives just "30". The multiplier is cast to int, so 2.0 prints
            // as "2".
            String fpsRangeStr = (m.fpsRange[0] / 1000) + "-" + (m.fpsRange[1] / 1000);
            if (m.fpsRange[0] == m.fpsRange[1]) fpsRangeStr = (m.fpsRange[1] / 1000) + "";

            String label = (int) m.multiplier + context.getString(R.string.timelapse_manager_x_faster_at) + " " + fpsRangeStr + " " + context.getString(R.string.timelapse_manager_fps);
            labelList.add(label);
        }

        this.labels = new String[labelList.size()];
        labelList.toArray(this.labels);
    }

}
