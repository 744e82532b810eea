/*
 * Wraps the floating panel layout so callers reach its buttons, text views and containers through
 * typed fields instead of repeated view lookups. Both inflate overloads feed into bind, which
 * finds every required child under the given root and only then calls the private constructor.
 * Because of that order, any instance that exists has all of its fields filled. If even one
 * expected child is absent, bind throws instead of returning a partly filled object. The binding
 * holds no state beyond these final view references.
 */
package com.syritor.assistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syritor.assistant.R;

/**
 * Every public field is final and set once in the constructor, so a binding can be kept for the
 * lifetime of its inflated view tree.
 */
public final class ViewFloatingPanelBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind sets it to the same object it stores in floatingRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnFloatFold;

  @NonNull
  public final Button btnFloatPause;

  @NonNull
  public final Button btnFloatQuick1;

  @NonNull
  public final Button btnFloatSkip;

  @NonNull
  public final Button btnFloatStop;

  @NonNull
  public final LinearLayout floatingExpandedCard;

  @NonNull
  public final LinearLayout floatingHeader;

  @NonNull
  public final LinearLayout floatingMiniPill;

  /**
   * Not looked up by id: bind casts the passed root itself into this field, so it is the same
   * object as rootView.
   */
  @NonNull
  public final FrameLayout floatingRoot;

  @NonNull
  public final TextView tvFloatLastEvent;

  @NonNull
  public final TextView tvFloatLastReply;

  @NonNull
  public final TextView tvFloatQuota;

  @NonNull
  public final TextView tvFloatStatus;

  @NonNull
  public final TextView tvMiniLabel;

  @NonNull
  public final TextView tvStatAcc;

  @NonNull
  public final TextView tvStatComment;

  @NonNull
  public final TextView tvStatDuration;

  @NonNull
  public final TextView tvStatReply;

  @NonNull
  public final TextView tvStatWelcome;

  /**
   * Private so that bind is the only way in, which keeps the rule that no field is null.
   */
  private ViewFloatingPanelBinding(@NonNull FrameLayout rootView, @NonNull Button btnFloatFold,
      @NonNull Button btnFloatPause, @NonNull Button btnFloatQuick1, @NonNull Button btnFloatSkip,
      @NonNull Button btnFloatStop, @NonNull LinearLayout floatingExpandedCard,
      @NonNull LinearLayout floatingHeader, @NonNull LinearLayout floatingMiniPill,
      @NonNull FrameLayout floatingRoot, @NonNull TextView tvFloatLastEvent,
      @NonNull TextView tvFloatLastReply, @NonNull TextView tvFloatQuota,
      @NonNull TextView tvFloatStatus, @NonNull TextView tvMiniLabel, @NonNull TextView tvStatAcc,
      @NonNull TextView tvStatComment, @NonNull TextView tvStatDuration,
      @NonNull TextView tvStatReply, @NonNull TextView tvStatWelcome) {
    this.rootView = rootView;
    this.btnFloatFold = btnFloatFold;
    this.btnFloatPause = btnFloatPause;
    this.btnFloatQuick1 = btnFloatQuick1;
    this.btnFloatSkip = btnFloatSkip;
    this.btnFloatStop = btnFloatStop;
    this.floatingExpandedCard = floatingExpandedCard;
    this.floatingHeader = floatingHeader;
    this.floatingMiniPill = floatingMiniPill;
    this.floatingRoot = floatingRoot;
    this.tvFloatLastEvent = tvFloatLastEvent;
    this.tvFloatLastReply = tvFloatLastReply;
    this.tvFloatQuota = tvFloatQuota;
    this.tvFloatStatus = tvFloatStatus;
    this.tvMiniLabel = tvMiniLabel;
    this.tvStatAcc = tvStatAcc;
    this.tvStatComment = tvStatComment;
    this.tvStatDuration = tvStatDuration;
    this.tvStatReply = tvStatReply;
    this.tvStatWelcome = tvStatWelcome;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewFloatingPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the inflated root gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewFloatingPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and adds the view by hand below. A non-null parent
    // still lets the inflater build fitting layout params. When attachToParent is true, parent
    // must not be null, or addView fails.
    View root = inflater.inflate(R.layout.view_floating_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewFloatingPanelBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so that, after a break, it still holds the id of the
    // lookup that failed.
    int id;
    // Each missing child jumps out of this block to the error path below; the success path returns
    // from inside, so reaching the code after the block always means a lookup failed.
    missingId: {
      id = R.id.btnFloatFold;
      // Searches the children of rootView for the id and returns null when nothing matches, which
      // drives the checks below.
      Button btnFloatFold = ViewBindings.findChildViewById(rootView, id);
      if (btnFloatFold == null) {
        break missingId;
      }

      id = R.id.btnFloatPause;
      Button btnFloatPause = ViewBindings.findChildViewById(rootView, id);
      if (btnFloatPause == null) {
        break missingId;
      }

      id = R.id.btnFloatQuick1;
      Button btnFloatQuick1 = ViewBindings.findChildViewById(rootView, id);
      if (btnFloatQuick1 == null) {
        break missingId;
      }

      id = R.id.btnFloatSkip;
      Button btnFloatSkip = ViewBindings.findChildViewById(rootView, id);
      if (btnFloatSkip == null) {
        break missingId;
      }

      id = R.id.btnFloatStop;
      Button btnFloatStop = ViewBindings.findChildViewById(rootView, id);
      if (btnFloatStop == null) {
        break missingId;
      }

      id = R.id.floatingExpandedCard;
      LinearLayout floatingExpandedCard = ViewBindings.findChildViewById(rootView, id);
      if (floatingExpandedCard == null) {
        break missingId;
      }

      id = R.id.floatingHeader;
      LinearLayout floatingHeader = ViewBindings.findChildViewById(rootView, id);
      if (floatingHeader == null) {
        break missingId;
      }

      id = R.id.floatingMiniPill;
      LinearLayout floatingMiniPill = ViewBindings.findChildViewById(rootView, id);
      if (floatingMiniPill == null) {
        break missingId;
      }

      // No null check is needed because this is the root itself; a root that is not a FrameLayout
      // fails here with a ClassCastException, not with the missing-view error.
      FrameLayout floatingRoot = (FrameLayout) rootView;

      id = R.id.tvFloatLastEvent;
      TextView tvFloatLastEvent = ViewBindings.findChildViewById(rootView, id);
      if (tvFloatLastEvent == null) {
        break missingId;
      }

      id = R.id.tvFloatLastReply;
      TextView tvFloatLastReply = ViewBindings.findChildViewById(rootView, id);
      if (tvFloatLastReply == null) {
        break missingId;
      }

      id = R.id.tvFloatQuota;
      TextView tvFloatQuota = ViewBindings.findChildViewById(rootView, id);
      if (tvFloatQuota == null) {
        break missingId;
      }

      id = R.id.tvFloatStatus;
      TextView tvFloatStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvFloatStatus == null) {
        break missingId;
      }

      id = R.id.tvMiniLabel;
      TextView tvMiniLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvMiniLabel == null) {
        break missingId;
      }

      id = R.id.tvStatAcc;
      TextView tvStatAcc = ViewBindings.findChildViewById(rootView, id);
      if (tvStatAcc == null) {
        break missingId;
      }

      id = R.id.tvStatComment;
      TextView tvStatComment = ViewBindings.findChildViewById(rootView, id);
      if (tvStatComment == null) {
        break missingId;
      }

      id = R.id.tvStatDuration;
      TextView tvStatDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvStatDuration == null) {
        break missingId;
      }

      id = R.id.tvStatReply;
      TextView tvStatReply = ViewBindings.findChildViewById(rootView, id);
      if (tvStatReply == null) {
        break missingId;
      }

      id = R.id.tvStatWelcome;
      TextView tvStatWelcome = ViewBindings.findChildViewById(rootView, id);
      if (tvStatWelcome == null) {
        break missingId;
      }

      // The root is cast a second time for the rootView field, so it and floatingRoot end up the
      // same reference.
      return new ViewFloatingPanelBinding((FrameLayout) rootView, btnFloatFold, btnFloatPause,
          btnFloatQuick1, btnFloatSkip, btnFloatStop, floatingExpandedCard, floatingHeader,
          floatingMiniPill, floatingRoot, tvFloatLastEvent, tvFloatLastReply, tvFloatQuota,
          tvFloatStatus, tvMiniLabel, tvStatAcc, tvStatComment, tvStatDuration, tvStatReply,
          tvStatWelcome);
    }
    // Turns the last tried id into its full resource name for the message; for example, if
    // tvFloatQuota is absent, id still holds R.id.tvFloatQuota and the name ends in
    // id/tvFloatQuota.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing fast here means callers never get a binding with a null field they would trip over
    // later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
