/*
 * Binds the views of the activity_main layout to typed, final public fields so callers skip
 * repeated view lookups. Both inflate overloads parse the layout and pass its root to bind. bind
 * looks up each required child by its id in a fixed order and builds the binding only when every
 * lookup succeeds. Otherwise it throws a NullPointerException that names the first id not found.
 * getRoot returns the root view that bind received.
 */
package com.sellanor.nfc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.sellanor.nfc.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Root of the bound view tree. bind casts it to ConstraintLayout, so a layout whose root is
     * another type fails with ClassCastException once all child lookups succeed.
     */
    private final ConstraintLayout rootView;

    public final MaterialButton btnReadCard;

    public final MaterialButton btnTaskScan;

    public final TextView currentLabel;

    public final TextView currentValue;

    public final TextView info;

    public final TextView readerStatus;

    public final TextView status;

    public final MaterialSwitch switchTaskMode;

    public final TextView taskModeDesc;

    public final TextView taskResult;

    public final TextView title;

    public final TextView versionLabel;

    private ActivityMainBinding(ConstraintLayout rootView, MaterialButton btnReadCard,
            MaterialButton btnTaskScan, TextView currentLabel, TextView currentValue, TextView info,
            TextView readerStatus, TextView status, MaterialSwitch switchTaskMode, TextView taskModeDesc,
            TextView taskResult, TextView title, TextView versionLabel) {
        this.rootView = rootView;
        this.btnReadCard = btnReadCard;
        this.btnTaskScan = btnTaskScan;
        this.currentLabel = currentLabel;
        this.currentValue = currentValue;
        this.info = info;
        this.readerStatus = readerStatus;
        this.status = status;
        this.switchTaskMode = switchTaskMode;
        this.taskModeDesc = taskModeDesc;
        this.taskResult = taskResult;
        this.title = title;
        this.versionLabel = versionLabel;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and no attaching, so the returned view tree belongs to no parent
        // and the caller must add it somewhere, for example through
        // setContentView(binding.getRoot()).
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated with attachToRoot false, and any attaching is done by hand
        // below. This way the root variable holds the layout's own root rather than the parent
        // that LayoutInflater returns when it attaches. The parent, if given, still supplies
        // layout params for the root. When attachToParent is true, parent must be non-null.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        // Every failed lookup breaks out of this labeled block with id still holding the id that
        // failed, which skips the return and reaches the throw below. Because lookups run in this
        // order, only the first missing view is reported, even if several are absent.
        missingId: {
            id = R.id.btnReadCard;
            // findChildViewById searches the views below rootView, so each required view must be a
            // descendant of the given root.
            MaterialButton btnReadCard = ViewBindings.findChildViewById(rootView, id);
            if (btnReadCard == null) {
                break missingId;
            }

            id = R.id.btnTaskScan;
            MaterialButton btnTaskScan = ViewBindings.findChildViewById(rootView, id);
            if (btnTaskScan == null) {
                break missingId;
            }

            id = R.id.currentLabel;
            TextView currentLabel = ViewBindings.findChildViewById(rootView, id);
            if (currentLabel == null) {
                break missingId;
            }

            id = R.id.currentValue;
            TextView currentValue = ViewBindings.findChildViewById(rootView, id);
            if (currentValue == null) {
                break missingId;
            }

            id = R.id.info;
            TextView info = ViewBindings.findChildViewById(rootView, id);
            if (info == null) {
                break missingId;
            }

            id = R.id.readerStatus;
            TextView readerStatus = ViewBindings.findChildViewById(rootView, id);
            if (readerStatus == null) {
                break missingId;
            }

            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
                break missingId;
            }

            id = R.id.switchTaskMode;
            MaterialSwitch switchTaskMode = ViewBindings.findChildViewById(rootView, id);
            if (switchTaskMode == null) {
                break missingId;
            }

            id = R.id.taskModeDesc;
            TextView taskModeDesc = ViewBindings.findChildViewById(rootView, id);
            if (taskModeDesc == null) {
                break missingId;
            }

            id = R.id.taskResult;
            TextView taskResult = ViewBindings.findChildViewById(rootView, id);
            if (taskResult == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.versionLabel;
            TextView versionLabel = ViewBindings.findChildViewById(rootView, id);
            if (versionLabel == null) {
                break missingId;
            }

            return new ActivityMainBinding((ConstraintLayout) rootView, btnReadCard, btnTaskScan,
                    currentLabel, currentValue, info, readerStatus, status, switchTaskMode,
                    taskModeDesc, taskResult, title, versionLabel);
        }
        // Turns the numeric id into its readable resource name so the exception message identifies
        // the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
