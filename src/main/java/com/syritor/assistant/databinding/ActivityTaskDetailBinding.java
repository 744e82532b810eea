/*
 * Wraps the activity_task_detail layout, whose root is a LinearLayout, and exposes thirty of its
 * descendant views as final fields. These are buttons, clickable rows, Material switches, text
 * inputs, a ScrollView and status or label texts. inflate inflates the layout and hands the root
 * to bind, or bind can be applied to a tree inflated elsewhere. bind resolves the views in a fixed
 * order and passes them positionally to the private constructor. It throws on the first id it
 * cannot find, so no instance ever holds a null view.
 */
package com.syritor.assistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.syritor.assistant.R;

public final class ActivityTaskDetailBinding implements ViewBinding {
  /**
   * Root of the layout as cast in bind; svTaskDetail below is a separate ScrollView found inside
   * it, not the root itself.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAiRewriteLong;

  @NonNull
  public final Button btnAiWriteLong;

  /**
   * A TextView rather than a Button, like the copy and expand controls after it. Click listeners
   * are set on TextView instances, and a layout change to another unrelated widget makes bind
   * throw a ClassCastException.
   */
  @NonNull
  public final TextView btnBackTask;

  @NonNull
  public final TextView btnCopyScript;

  @NonNull
  public final TextView btnExpandDesc;

  @NonNull
  public final TextView btnExpandScript;

  /**
   * A LinearLayout container rather than a button, like the three other pick rows. Whatever
   * receives clicks for this row is attached to the whole layout, not to a child view.
   */
  @NonNull
  public final LinearLayout btnPickAssistVoice;

  @NonNull
  public final LinearLayout btnPickHostVoice;

  /**
   * Paired in the layout with tvPlayModeLabel, which is a separate field; updating the row's
   * displayed text goes through that TextView, not through this container.
   */
  @NonNull
  public final LinearLayout btnPickPlayMode;

  @NonNull
  public final LinearLayout btnPickRotateVoices;

  @NonNull
  public final Button btnSaveTaskTop;

  @NonNull
  public final Button btnStartTaskLive;

  /**
   * SwitchMaterial comes from the Material Components library, which must stay on the classpath
   * for this class and the layout to load.
   */
  @NonNull
  public final SwitchMaterial cbAudioDedup;

  @NonNull
  public final SwitchMaterial cbEnableReply;

  @NonNull
  public final SwitchMaterial cbEnableTime;

  @NonNull
  public final SwitchMaterial cbEnableWelcome;

  @NonNull
  public final SwitchMaterial cbRotateVoices;

  @NonNull
  public final EditText etIgnoredNicknames;

  @NonNull
  public final EditText etTaskProductDesc;

  @NonNull
  public final EditText etTaskScript;

  @NonNull
  public final EditText etTaskTitle;

  /**
   * Found among the root's descendants by bind, so the layout must give this ScrollView the id
   * svTaskDetail somewhere below the root LinearLayout.
   */
  @NonNull
  public final ScrollView svTaskDetail;

  @NonNull
  public final TextView tvAssistVoiceName;

  @NonNull
  public final TextView tvHostVoiceName;

  @NonNull
  public final TextView tvPlayModeLabel;

  @NonNull
  public final TextView tvRotateVoicesLabel;

  /**
   * Like the other tv fields, this holds only the view reference. Any text shown in it is set by
   * callers, not by this class.
   */
  @NonNull
  public final TextView tvScriptCounter;

  @NonNull
  public final TextView tvTaskHeaderTitle;

  @NonNull
  public final TextView tvTaskQuotaLine;

  @NonNull
  public final TextView tvTaskStatusTip;

  /**
   * Thirty-one parameters, many of the same type and next to each other. Arguments bind by
   * position, so swapping two TextViews in the call from bind still compiles but connects the
   * wrong views to these fields.
   */
  private ActivityTaskDetailBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnAiRewriteLong, @NonNull Button btnAiWriteLong,
      @NonNull TextView btnBackTask, @NonNull TextView btnCopyScript,
      @NonNull TextView btnExpandDesc, @NonNull TextView btnExpandScript,
      @NonNull LinearLayout btnPickAssistVoice, @NonNull LinearLayout btnPickHostVoice,
      @NonNull LinearLayout btnPickPlayMode, @NonNull LinearLayout btnPickRotateVoices,
      @NonNull Button btnSaveTaskTop, @NonNull Button btnStartTaskLive,
      @NonNull SwitchMaterial cbAudioDedup, @NonNull SwitchMaterial cbEnableReply,
      @NonNull SwitchMaterial cbEnableTime, @NonNull SwitchMaterial cbEnableWelcome,
      @NonNull SwitchMaterial cbRotateVoices, @NonNull EditText etIgnoredNicknames,
      @NonNull EditText etTaskProductDesc, @NonNull EditText etTaskScript,
      @NonNull EditText etTaskTitle, @NonNull ScrollView svTaskDetail,
      @NonNull TextView tvAssistVoiceName, @NonNull TextView tvHostVoiceName,
      @NonNull TextView tvPlayModeLabel, @NonNull TextView tvRotateVoicesLabel,
      @NonNull TextView tvScriptCounter, @NonNull TextView tvTaskHeaderTitle,
      @NonNull TextView tvTaskQuotaLine, @NonNull TextView tvTaskStatusTip) {
    // Each field is assigned exactly once here and is final, so a binding's views cannot be
    // replaced after construction.
    this.rootView = rootView;
    this.btnAiRewriteLong = btnAiRewriteLong;
    this.btnAiWriteLong = btnAiWriteLong;
    this.btnBackTask = btnBackTask;
    this.btnCopyScript = btnCopyScript;
    this.btnExpandDesc = btnExpandDesc;
    this.btnExpandScript = btnExpandScript;
    this.btnPickAssistVoice = btnPickAssistVoice;
    this.btnPickHostVoice = btnPickHostVoice;
    this.btnPickPlayMode = btnPickPlayMode;
    this.btnPickRotateVoices = btnPickRotateVoices;
    this.btnSaveTaskTop = btnSaveTaskTop;
    this.btnStartTaskLive = btnStartTaskLive;
    this.cbAudioDedup = cbAudioDedup;
    this.cbEnableReply = cbEnableReply;
    this.cbEnableTime = cbEnableTime;
    this.cbEnableWelcome = cbEnableWelcome;
    this.cbRotateVoices = cbRotateVoices;
    this.etIgnoredNicknames = etIgnoredNicknames;
    this.etTaskProductDesc = etTaskProductDesc;
    this.etTaskScript = etTaskScript;
    this.etTaskTitle = etTaskTitle;
    this.svTaskDetail = svTaskDetail;
    this.tvAssistVoiceName = tvAssistVoiceName;
    this.tvHostVoiceName = tvHostVoiceName;
    this.tvPlayModeLabel = tvPlayModeLabel;
    this.tvRotateVoicesLabel = tvRotateVoicesLabel;
    this.tvScriptCounter = tvScriptCounter;
    this.tvTaskHeaderTitle = tvTaskHeaderTitle;
    this.tvTaskQuotaLine = tvTaskQuotaLine;
    this.tvTaskStatusTip = tvTaskStatusTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout passed to bind; callers typically hand it to setContentView or
    // add it to a container.
    return rootView;
  }

  @NonNull
  public static ActivityTaskDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root is inflated without container-derived layout params and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTaskDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false no matter what the caller asked. The parent serves only to
    // produce layout params, and attaching is handled separately just below.
    View root = inflater.inflate(R.layout.activity_task_detail, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true. A null parent with true makes
      // this line throw a NullPointerException before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTaskDetailBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be named in the exception.
    int id;
    // A null lookup breaks out of this block to the throw after it. Views after the missing one
    // are never looked up, and at most one id is named per failure.
    missingId: {
      id = R.id.btnAiRewriteLong;
      Button btnAiRewriteLong = ViewBindings.findChildViewById(rootView, id);
      if (btnAiRewriteLong == null) {
        break missingId;
      }

      id = R.id.btnAiWriteLong;
      Button btnAiWriteLong = ViewBindings.findChildViewById(rootView, id);
      if (btnAiWriteLong == null) {
        break missingId;
      }

      id = R.id.btnBackTask;
      TextView btnBackTask = ViewBindings.findChildViewById(rootView, id);
      if (btnBackTask == null) {
        break missingId;
      }

      id = R.id.btnCopyScript;
      TextView btnCopyScript = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyScript == null) {
        break missingId;
      }

      id = R.id.btnExpandDesc;
      TextView btnExpandDesc = ViewBindings.findChildViewById(rootView, id);
      if (btnExpandDesc == null) {
        break missingId;
      }

      id = R.id.btnExpandScript;
      TextView btnExpandScript = ViewBindings.findChildViewById(rootView, id);
      if (btnExpandScript == null) {
        break missingId;
      }

      // Found as a LinearLayout. If the layout changes this row to a type that is not a
      // LinearLayout or a subclass of one, the assignment throws a ClassCastException here rather
      // than producing null.
      id = R.id.btnPickAssistVoice;
      LinearLayout btnPickAssistVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnPickAssistVoice == null) {
        break missingId;
      }

      id = R.id.btnPickHostVoice;
      LinearLayout btnPickHostVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnPickHostVoice == null) {
        break missingId;
      }

      id = R.id.btnPickPlayMode;
      LinearLayout btnPickPlayMode = ViewBindings.findChildViewById(rootView, id);
      if (btnPickPlayMode == null) {
        break missingId;
      }

      id = R.id.btnPickRotateVoices;
      LinearLayout btnPickRotateVoices = ViewBindings.findChildViewById(rootView, id);
      if (btnPickRotateVoices == null) {
        break missingId;
      }

      id = R.id.btnSaveTaskTop;
      Button btnSaveTaskTop = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveTaskTop == null) {
        break missingId;
      }

      id = R.id.btnStartTaskLive;
      Button btnStartTaskLive = ViewBindings.findChildViewById(rootView, id);
      if (btnStartTaskLive == null) {
        break missingId;
      }

      // The five switch lookups run in the order the fields are declared. If several ids were
      // missing, the error would name cbAudioDedup first because it is checked first.
      id = R.id.cbAudioDedup;
      SwitchMaterial cbAudioDedup = ViewBindings.findChildViewById(rootView, id);
      if (cbAudioDedup == null) {
        break missingId;
      }

      id = R.id.cbEnableReply;
      SwitchMaterial cbEnableReply = ViewBindings.findChildViewById(rootView, id);
      if (cbEnableReply == null) {
        break missingId;
      }

      id = R.id.cbEnableTime;
      SwitchMaterial cbEnableTime = ViewBindings.findChildViewById(rootView, id);
      if (cbEnableTime == null) {
        break missingId;
      }

      id = R.id.cbEnableWelcome;
      SwitchMaterial cbEnableWelcome = ViewBindings.findChildViewById(rootView, id);
      if (cbEnableWelcome == null) {
        break missingId;
      }

      id = R.id.cbRotateVoices;
      SwitchMaterial cbRotateVoices = ViewBindings.findChildViewById(rootView, id);
      if (cbRotateVoices == null) {
        break missingId;
      }

      id = R.id.etIgnoredNicknames;
      EditText etIgnoredNicknames = ViewBindings.findChildViewById(rootView, id);
      if (etIgnoredNicknames == null) {
        break missingId;
      }

      id = R.id.etTaskProductDesc;
      EditText etTaskProductDesc = ViewBindings.findChildViewById(rootView, id);
      if (etTaskProductDesc == null) {
        break missingId;
      }

      id = R.id.etTaskScript;
      EditText etTaskScript = ViewBindings.findChildViewById(rootView, id);
      if (etTaskScript == null) {
        break missingId;
      }

      id = R.id.etTaskTitle;
      EditText etTaskTitle = ViewBindings.findChildViewById(rootView, id);
      if (etTaskTitle == null) {
        break missingId;
      }

      // Looked up in the same way as the other views, through the root's descendants. A ScrollView
      // elsewhere in the tree but outside rootView would not be found.
      id = R.id.svTaskDetail;
      ScrollView svTaskDetail = ViewBindings.findChildViewById(rootView, id);
      if (svTaskDetail == null) {
        break missingId;
      }

      id = R.id.tvAssistVoiceName;
      TextView tvAssistVoiceName = ViewBindings.findChildViewById(rootView, id);
      if (tvAssistVoiceName == null) {
        break missingId;
      }

      id = R.id.tvHostVoiceName;
      TextView tvHostVoiceName = ViewBindings.findChildViewById(rootView, id);
      if (tvHostVoiceName == null) {
        break missingId;
      }

      id = R.id.tvPlayModeLabel;
      TextView tvPlayModeLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayModeLabel == null) {
        break missingId;
      }

      id = R.id.tvRotateVoicesLabel;
      TextView tvRotateVoicesLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvRotateVoicesLabel == null) {
        break missingId;
      }

      id = R.id.tvScriptCounter;
      TextView tvScriptCounter = ViewBindings.findChildViewById(rootView, id);
      if (tvScriptCounter == null) {
        break missingId;
      }

      id = R.id.tvTaskHeaderTitle;
      TextView tvTaskHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTaskHeaderTitle == null) {
        break missingId;
      }

      id = R.id.tvTaskQuotaLine;
      TextView tvTaskQuotaLine = ViewBindings.findChildViewById(rootView, id);
      if (tvTaskQuotaLine == null) {
        break missingId;
      }

      // Last lookup; reaching the line after this check means all thirty views were found
      // non-null.
      id = R.id.tvTaskStatusTip;
      TextView tvTaskStatusTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTaskStatusTip == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameter order. The cast assumes the layout
      // root is a LinearLayout and throws a ClassCastException if it is not.
      return new ActivityTaskDetailBinding((LinearLayout) rootView, btnAiRewriteLong, btnAiWriteLong,
          btnBackTask, btnCopyScript, btnExpandDesc, btnExpandScript, btnPickAssistVoice,
          btnPickHostVoice, btnPickPlayMode, btnPickRotateVoices, btnSaveTaskTop, btnStartTaskLive,
          cbAudioDedup, cbEnableReply, cbEnableTime, cbEnableWelcome, cbRotateVoices,
          etIgnoredNicknames, etTaskProductDesc, etTaskScript, etTaskTitle, svTaskDetail,
          tvAssistVoiceName, tvHostVoiceName, tvPlayModeLabel, tvRotateVoicesLabel, tvScriptCounter,
          tvTaskHeaderTitle, tvTaskQuotaLine, tvTaskStatusTip);
    }
    // id still holds the value from the lookup that failed, so the message names exactly that
    // view. For example, a missing tvTaskStatusTip yields a resource name ending in
    // id/tvTaskStatusTip.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
