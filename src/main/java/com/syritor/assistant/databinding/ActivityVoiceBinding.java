/*
 * Wraps the activity_voice layout, whose root is a LinearLayout, and exposes six of its child
 * views as final fields. inflate inflates the layout and forwards the root to bind. bind finds
 * each view by id in turn and builds the binding only if all six exist, throwing with the name of
 * the first missing id otherwise.
 */
package com.syritor.assistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syritor.assistant.R;

public final class ActivityVoiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBackVoice;

  @NonNull
  public final Button btnRecordToggle;

  @NonNull
  public final Button btnUploadClone;

  @NonNull
  public final EditText etCloneName;

  /**
   * A LinearLayout held as a container. Rows placed into it are managed by callers; this class
   * keeps only the reference.
   */
  @NonNull
  public final LinearLayout llVoiceList;

  @NonNull
  public final TextView tvCloneStatus;

  /**
   * Private, so instances exist only after bind has confirmed that all six views are present.
   */
  private ActivityVoiceBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBackVoice,
      @NonNull Button btnRecordToggle, @NonNull Button btnUploadClone,
      @NonNull EditText etCloneName, @NonNull LinearLayout llVoiceList,
      @NonNull TextView tvCloneStatus) {
    this.rootView = rootView;
    this.btnBackVoice = btnBackVoice;
    this.btnRecordToggle = btnRecordToggle;
    this.btnUploadClone = btnUploadClone;
    this.etCloneName = etCloneName;
    this.llVoiceList = llVoiceList;
    this.tvCloneStatus = tvCloneStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached by the inflater itself; parent only supplies layout params, and a
    // true attachToParent with a null parent fails on the next call.
    View root = inflater.inflate(R.layout.activity_voice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVoiceBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be named in the exception.
    int id;
    // Any null lookup jumps past the constructor call to the throw, ending the search at the first
    // missing view.
    missingId: {
      id = R.id.btnBackVoice;
      TextView btnBackVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnBackVoice == null) {
        break missingId;
      }

      id = R.id.btnRecordToggle;
      Button btnRecordToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnRecordToggle == null) {
        break missingId;
      }

      id = R.id.btnUploadClone;
      Button btnUploadClone = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadClone == null) {
        break missingId;
      }

      id = R.id.etCloneName;
      EditText etCloneName = ViewBindings.findChildViewById(rootView, id);
      if (etCloneName == null) {
        break missingId;
      }

      id = R.id.llVoiceList;
      LinearLayout llVoiceList = ViewBindings.findChildViewById(rootView, id);
      if (llVoiceList == null) {
        break missingId;
      }

      id = R.id.tvCloneStatus;
      TextView tvCloneStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCloneStatus == null) {
        break missingId;
      }

      // Throws a ClassCastException if the layout's root is not a LinearLayout.
      return new ActivityVoiceBinding((LinearLayout) rootView, btnBackVoice, btnRecordToggle,
          btnUploadClone, etCloneName, llVoiceList, tvCloneStatus);
    }
    // getResourceName turns the failed id into package:type/entry form, so a missing etCloneName
    // is reported with a name ending in id/etCloneName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
