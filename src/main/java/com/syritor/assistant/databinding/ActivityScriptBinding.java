/*
 * Wraps the activity_script layout, whose root is a LinearLayout, and exposes eleven of its child
 * views as final fields. An instance comes from inflate, which inflates the layout and passes the
 * root to bind, or from calling bind directly on a view tree that is already inflated. bind looks
 * up each child by id in a fixed order. It builds the object only when every lookup succeeds;
 * otherwise it throws, naming the first id it could not find.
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

public final class ActivityScriptBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot; the cast in bind fixes its type as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAiGenerate;

  /**
   * Held as a TextView, not a Button. If the layout declares an unrelated widget type under this
   * id, bind fails at this lookup with a ClassCastException instead of returning null.
   */
  @NonNull
  public final TextView btnBackScript;

  @NonNull
  public final TextView btnExpandIdles;

  @NonNull
  public final TextView btnExpandWelcomes;

  @NonNull
  public final Button btnSaveScripts;

  @NonNull
  public final EditText etGenAddress;

  @NonNull
  public final EditText etGenProducts;

  @NonNull
  public final EditText etGenStoreName;

  @NonNull
  public final EditText etIdles;

  @NonNull
  public final EditText etWelcomes;

  @NonNull
  public final TextView tvScriptStatus;

  /**
   * Private, so the only way to get an instance is through bind, after all eleven lookups have
   * returned non-null views.
   */
  private ActivityScriptBinding(@NonNull LinearLayout rootView, @NonNull Button btnAiGenerate,
      @NonNull TextView btnBackScript, @NonNull TextView btnExpandIdles,
      @NonNull TextView btnExpandWelcomes, @NonNull Button btnSaveScripts,
      @NonNull EditText etGenAddress, @NonNull EditText etGenProducts,
      @NonNull EditText etGenStoreName, @NonNull EditText etIdles, @NonNull EditText etWelcomes,
      @NonNull TextView tvScriptStatus) {
    this.rootView = rootView;
    this.btnAiGenerate = btnAiGenerate;
    this.btnBackScript = btnBackScript;
    this.btnExpandIdles = btnExpandIdles;
    this.btnExpandWelcomes = btnExpandWelcomes;
    this.btnSaveScripts = btnSaveScripts;
    this.etGenAddress = etGenAddress;
    this.etGenProducts = etGenProducts;
    this.etGenStoreName = etGenStoreName;
    this.etIdles = etIdles;
    this.etWelcomes = etWelcomes;
    this.tvScriptStatus = tvScriptStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScriptBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and is attached
    // nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScriptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach the root. Passing parent still lets it build the
    // root's layout params from that container; attaching, if wanted, happens in the step below.
    View root = inflater.inflate(R.layout.activity_script, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, since a null parent fails here with
      // a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScriptBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be named in the exception.
    int id;
    // A null from any lookup breaks out of this block to the throw below. Lookups stop at the
    // first missing id, so at most one missing id is ever reported.
    missingId: {
      id = R.id.btnAiGenerate;
      Button btnAiGenerate = ViewBindings.findChildViewById(rootView, id);
      if (btnAiGenerate == null) {
        break missingId;
      }

      id = R.id.btnBackScript;
      TextView btnBackScript = ViewBindings.findChildViewById(rootView, id);
      if (btnBackScript == null) {
        break missingId;
      }

      id = R.id.btnExpandIdles;
      TextView btnExpandIdles = ViewBindings.findChildViewById(rootView, id);
      if (btnExpandIdles == null) {
        break missingId;
      }

      id = R.id.btnExpandWelcomes;
      TextView btnExpandWelcomes = ViewBindings.findChildViewById(rootView, id);
      if (btnExpandWelcomes == null) {
        break missingId;
      }

      id = R.id.btnSaveScripts;
      Button btnSaveScripts = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveScripts == null) {
        break missingId;
      }

      id = R.id.etGenAddress;
      EditText etGenAddress = ViewBindings.findChildViewById(rootView, id);
      if (etGenAddress == null) {
        break missingId;
      }

      id = R.id.etGenProducts;
      EditText etGenProducts = ViewBindings.findChildViewById(rootView, id);
      if (etGenProducts == null) {
        break missingId;
      }

      id = R.id.etGenStoreName;
      EditText etGenStoreName = ViewBindings.findChildViewById(rootView, id);
      if (etGenStoreName == null) {
        break missingId;
      }

      id = R.id.etIdles;
      EditText etIdles = ViewBindings.findChildViewById(rootView, id);
      if (etIdles == null) {
        break missingId;
      }

      id = R.id.etWelcomes;
      EditText etWelcomes = ViewBindings.findChildViewById(rootView, id);
      if (etWelcomes == null) {
        break missingId;
      }

      id = R.id.tvScriptStatus;
      TextView tvScriptStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvScriptStatus == null) {
        break missingId;
      }

      // Assumes the layout's root is a LinearLayout; any other root type throws a
      // ClassCastException here.
      return new ActivityScriptBinding(
          (LinearLayout) rootView, btnAiGenerate, btnBackScript, btnExpandIdles,
          btnExpandWelcomes, btnSaveScripts, etGenAddress, etGenProducts, etGenStoreName, etIdles,
          etWelcomes, tvScriptStatus);
    }
    // Reached only through a break, with id still holding the failed lookup. getResourceName
    // returns package:type/entry form, so a missing etIdles is reported with a name ending in
    // id/etIdles.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
