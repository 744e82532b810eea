/*
 * Gives typed, non-null access to the views of the activity_main layout, so callers read fields
 * instead of searching the view tree themselves. Control enters through one of the two inflate
 * methods, which build the tree from R.layout.activity_main, optionally add it to a parent, and
 * pass its root to bind; bind can also be called directly on a tree inflated elsewhere. bind looks
 * up every required id under the root and calls the private constructor only once all lookups
 * succeed; otherwise it throws a NullPointerException naming the first absent id. The root of the
 * tree must be a LinearLayout, since bind casts it before constructing.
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

import com.syritor.assistant.R;

/**
 * Holds one final reference per bound view plus the root, and nothing is reassigned after
 * construction, so a binding always describes exactly the tree it was built from. Implementing
 * ViewBinding lets code that only knows that interface reach the root through getRoot. Inflating
 * the layout twice yields two bindings with separate view objects.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot. It is the same object bind received, narrowed to
   * LinearLayout by the cast in bind, and it is the view to hand to setContentView or to add to a
   * hierarchy when inflate was told not to attach.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field below is set once by the constructor from a lookup in bind that was checked
   * for null, so none of them is null while a binding exists. Each field's declared type matches
   * the local variable it came from in bind, and a view of an incompatible class fails there.
   */
  @NonNull
  public final Button btnChangeServerUrl;

  @NonNull
  public final Button btnCreateTask;

  @NonNull
  public final Button btnForceStop;

  @NonNull
  public final Button btnGoPermGuide;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final Button btnOpenMembership;

  @NonNull
  public final Button btnOpenOrders;

  @NonNull
  public final Button btnOpenRecharge;

  @NonNull
  public final Button btnOpenRedeemCard;

  @NonNull
  public final Button btnOpenScripts;

  @NonNull
  public final Button btnOpenTutorial;

  @NonNull
  public final Button btnOpenVoices;

  @NonNull
  public final Button btnPermAcc;

  @NonNull
  public final Button btnPermMic;

  @NonNull
  public final Button btnPermOverlay;

  @NonNull
  public final Button btnPrewarmLocal;

  @NonNull
  public final Button btnRefreshTop;

  @NonNull
  public final Button btnTestEnter;

  @NonNull
  public final Button btnTestIdle;

  @NonNull
  public final Button btnTestQa;

  @NonNull
  public final Button btnVidClearClips;

  @NonNull
  public final Button btnVidGenerate;

  @NonNull
  public final Button btnVidPickStyle;

  /**
   * Declared as a LinearLayout, not a Button like its neighbours, so only View and ViewGroup
   * methods are available on it; code that handles the buttons of this class as Button must leave
   * this field out.
   */
  @NonNull
  public final LinearLayout btnVidPickTask;

  @NonNull
  public final Button btnVidPickVoice;

  @NonNull
  public final Button btnVidRefresh;

  @NonNull
  public final Button btnVidSelectClips;

  @NonNull
  public final Button btnVidSelectFiles;

  /**
   * Both EditText fields are also TextView subclasses, so helpers written for TextView accept
   * them; their getText returns an Editable rather than a String, so callers needing a fixed value
   * convert it with toString when they read it.
   */
  @NonNull
  public final EditText etVidBadge;

  @NonNull
  public final EditText etVidTitle;

  @NonNull
  public final LinearLayout llPermWarningBanner;

  @NonNull
  public final LinearLayout llTaskList;

  @NonNull
  public final LinearLayout llVideoProjects;

  /**
   * The four nav buttons and the four tab containers are separate fields, and nothing in this
   * class links a button to a container; that pairing is made wherever the binding is used.
   */
  @NonNull
  public final Button navTabLive;

  @NonNull
  public final Button navTabProfile;

  @NonNull
  public final Button navTabVideo;

  @NonNull
  public final Button navTabVoice;

  /**
   * The four tab containers do not share one concrete type: tabLiveView is a LinearLayout while
   * the other three are ScrollView, so code that switches tabs through a shared variable or array
   * must use View or ViewGroup as its element type.
   */
  @NonNull
  public final LinearLayout tabLiveView;

  @NonNull
  public final ScrollView tabProfileView;

  @NonNull
  public final ScrollView tabVideoView;

  @NonNull
  public final ScrollView tabVoiceView;

  @NonNull
  public final TextView tvLiveExpireDate;

  @NonNull
  public final TextView tvLiveHeaderStore;

  @NonNull
  public final TextView tvPermAcc;

  @NonNull
  public final TextView tvPermBannerText;

  @NonNull
  public final TextView tvPermMic;

  @NonNull
  public final TextView tvPermOverlay;

  @NonNull
  public final TextView tvProfileAccount;

  @NonNull
  public final TextView tvProfileBalance;

  @NonNull
  public final TextView tvProfileServerUrl;

  @NonNull
  public final TextView tvProfileStoreName;

  @NonNull
  public final TextView tvSlotExpire;

  @NonNull
  public final TextView tvSlotLiveBadge;

  @NonNull
  public final TextView tvSlotUsed;

  @NonNull
  public final TextView tvTestLog;

  @NonNull
  public final TextView tvTotalHours;

  @NonNull
  public final TextView tvVidClipsStatus;

  @NonNull
  public final TextView tvVidTaskLabel;

  @NonNull
  public final TextView tvVoiceActive;

  /**
   * Private so that bind is the only way to create a binding, which is what guarantees the
   * non-null fields. Many parameters share a type, so swapping two Button or TextView arguments in
   * the call from bind would still compile but wire each field to the wrong view; the argument
   * list in bind must follow this parameter order exactly.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button btnChangeServerUrl,
      @NonNull Button btnCreateTask, @NonNull Button btnForceStop, @NonNull Button btnGoPermGuide,
      @NonNull Button btnLogout, @NonNull Button btnOpenMembership, @NonNull Button btnOpenOrders,
      @NonNull Button btnOpenRecharge, @NonNull Button btnOpenRedeemCard,
      @NonNull Button btnOpenScripts, @NonNull Button btnOpenTutorial,
      @NonNull Button btnOpenVoices, @NonNull Button btnPermAcc, @NonNull Button btnPermMic,
      @NonNull Button btnPermOverlay, @NonNull Button btnPrewarmLocal,
      @NonNull Button btnRefreshTop, @NonNull Button btnTestEnter, @NonNull Button btnTestIdle,
      @NonNull Button btnTestQa, @NonNull Button btnVidClearClips, @NonNull Button btnVidGenerate,
      @NonNull Button btnVidPickStyle, @NonNull LinearLayout btnVidPickTask,
      @NonNull Button btnVidPickVoice, @NonNull Button btnVidRefresh,
      @NonNull Button btnVidSelectClips, @NonNull Button btnVidSelectFiles,
      @NonNull EditText etVidBadge, @NonNull EditText etVidTitle,
      @NonNull LinearLayout llPermWarningBanner, @NonNull LinearLayout llTaskList,
      @NonNull LinearLayout llVideoProjects, @NonNull Button navTabLive,
      @NonNull Button navTabProfile, @NonNull Button navTabVideo, @NonNull Button navTabVoice,
      @NonNull LinearLayout tabLiveView, @NonNull ScrollView tabProfileView,
      @NonNull ScrollView tabVideoView, @NonNull ScrollView tabVoiceView,
      @NonNull TextView tvLiveExpireDate, @NonNull TextView tvLiveHeaderStore,
      @NonNull TextView tvPermAcc, @NonNull TextView tvPermBannerText,
      @NonNull TextView tvPermMic, @NonNull TextView tvPermOverlay,
      @NonNull TextView tvProfileAccount, @NonNull TextView tvProfileBalance,
      @NonNull TextView tvProfileServerUrl, @NonNull TextView tvProfileStoreName,
      @NonNull TextView tvSlotExpire, @NonNull TextView tvSlotLiveBadge,
      @NonNull TextView tvSlotUsed, @NonNull TextView tvTestLog, @NonNull TextView tvTotalHours,
      @NonNull TextView tvVidClipsStatus, @NonNull TextView tvVidTaskLabel,
      @NonNull TextView tvVoiceActive) {
    // The constructor only assigns and checks nothing itself; every null check and type check has
    // already happened in bind before it runs.
    this.rootView = rootView;
    this.btnChangeServerUrl = btnChangeServerUrl;
    this.btnCreateTask = btnCreateTask;
    this.btnForceStop = btnForceStop;
    this.btnGoPermGuide = btnGoPermGuide;
    this.btnLogout = btnLogout;
    this.btnOpenMembership = btnOpenMembership;
    this.btnOpenOrders = btnOpenOrders;
    this.btnOpenRecharge = btnOpenRecharge;
    this.btnOpenRedeemCard = btnOpenRedeemCard;
    this.btnOpenScripts = btnOpenScripts;
    this.btnOpenTutorial = btnOpenTutorial;
    this.btnOpenVoices = btnOpenVoices;
    this.btnPermAcc = btnPermAcc;
    this.btnPermMic = btnPermMic;
    this.btnPermOverlay = btnPermOverlay;
    this.btnPrewarmLocal = btnPrewarmLocal;
    this.btnRefreshTop = btnRefreshTop;
    this.btnTestEnter = btnTestEnter;
    this.btnTestIdle = btnTestIdle;
    this.btnTestQa = btnTestQa;
    this.btnVidClearClips = btnVidClearClips;
    this.btnVidGenerate = btnVidGenerate;
    this.btnVidPickStyle = btnVidPickStyle;
    this.btnVidPickTask = btnVidPickTask;
    this.btnVidPickVoice = btnVidPickVoice;
    this.btnVidRefresh = btnVidRefresh;
    this.btnVidSelectClips = btnVidSelectClips;
    this.btnVidSelectFiles = btnVidSelectFiles;
    this.etVidBadge = etVidBadge;
    this.etVidTitle = etVidTitle;
    this.llPermWarningBanner = llPermWarningBanner;
    this.llTaskList = llTaskList;
    this.llVideoProjects = llVideoProjects;
    this.navTabLive = navTabLive;
    this.navTabProfile = navTabProfile;
    this.navTabVideo = navTabVideo;
    this.navTabVoice = navTabVoice;
    this.tabLiveView = tabLiveView;
    this.tabProfileView = tabProfileView;
    this.tabVideoView = tabVideoView;
    this.tabVoiceView = tabVoiceView;
    this.tvLiveExpireDate = tvLiveExpireDate;
    this.tvLiveHeaderStore = tvLiveHeaderStore;
    this.tvPermAcc = tvPermAcc;
    this.tvPermBannerText = tvPermBannerText;
    this.tvPermMic = tvPermMic;
    this.tvPermOverlay = tvPermOverlay;
    this.tvProfileAccount = tvProfileAccount;
    this.tvProfileBalance = tvProfileBalance;
    this.tvProfileServerUrl = tvProfileServerUrl;
    this.tvProfileStoreName = tvProfileStoreName;
    this.tvSlotExpire = tvSlotExpire;
    this.tvSlotLiveBadge = tvSlotLiveBadge;
    this.tvSlotUsed = tvSlotUsed;
    this.tvTestLog = tvTestLog;
    this.tvTotalHours = tvTotalHours;
    this.tvVidClipsStatus = tvVidClipsStatus;
    this.tvVidTaskLabel = tvVidTaskLabel;
    this.tvVoiceActive = tvVoiceActive;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same root object on every call; it never inflates again or creates a new view.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent with attachToParent false, so the root is neither placed anywhere nor
    // given layout parameters by a parent; a caller such as setContentView(binding.getRoot())
    // supplies them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The framework inflate is always called with attachToRoot false, even when attachToParent is
    // true. With true it would return the parent rather than the layout's own root, which bind
    // needs. The parent still serves to build the root's layout parameters, and the add is done by
    // hand below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true. With a null parent this call throws a
      // NullPointerException before bind runs, so a caller asking for attachment must pass a
      // parent.
      parent.addView(root);
    }
    // bind runs after the add. If a required view is missing, the exception is thrown while the
    // root is already a child of parent, and a caller that catches it and carries on must remove
    // that view from parent itself.
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds every required id, such as a tree inflated elsewhere, and
   * never inflates. The cast to LinearLayout happens only in the final constructor call, so a root
   * of another class passes every lookup and then fails with ClassCastException rather than with
   * the missing-view message.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one ends the lookup.
    int id;
    // A labelled block, not a loop: each break missingId jumps straight past its closing brace,
    // and the only other way out is the return at its end, so code after the block runs only on
    // failure. The label and the String declared after the block share a name without conflict,
    // because Java keeps labels and variables in separate namespaces.
    missingId: {
      // findChildViewById is generic in its return type, so its result is cast to the variable's
      // declared type on assignment. A view with this id of an incompatible class throws
      // ClassCastException here instead of taking the break, while a null result means no matching
      // view was found.
      id = R.id.btnChangeServerUrl;
      Button btnChangeServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeServerUrl == null) {
        break missingId;
      }

      id = R.id.btnCreateTask;
      Button btnCreateTask = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateTask == null) {
        break missingId;
      }

      id = R.id.btnForceStop;
      Button btnForceStop = ViewBindings.findChildViewById(rootView, id);
      if (btnForceStop == null) {
        break missingId;
      }

      id = R.id.btnGoPermGuide;
      Button btnGoPermGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnGoPermGuide == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnOpenMembership;
      Button btnOpenMembership = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenMembership == null) {
        break missingId;
      }

      id = R.id.btnOpenOrders;
      Button btnOpenOrders = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenOrders == null) {
        break missingId;
      }

      id = R.id.btnOpenRecharge;
      Button btnOpenRecharge = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenRecharge == null) {
        break missingId;
      }

      id = R.id.btnOpenRedeemCard;
      Button btnOpenRedeemCard = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenRedeemCard == null) {
        break missingId;
      }

      id = R.id.btnOpenScripts;
      Button btnOpenScripts = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenScripts == null) {
        break missingId;
      }

      id = R.id.btnOpenTutorial;
      Button btnOpenTutorial = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenTutorial == null) {
        break missingId;
      }

      id = R.id.btnOpenVoices;
      Button btnOpenVoices = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenVoices == null) {
        break missingId;
      }

      id = R.id.btnPermAcc;
      Button btnPermAcc = ViewBindings.findChildViewById(rootView, id);
      if (btnPermAcc == null) {
        break missingId;
      }

      id = R.id.btnPermMic;
      Button btnPermMic = ViewBindings.findChildViewById(rootView, id);
      if (btnPermMic == null) {
        break missingId;
      }

      id = R.id.btnPermOverlay;
      Button btnPermOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPermOverlay == null) {
        break missingId;
      }

      id = R.id.btnPrewarmLocal;
      Button btnPrewarmLocal = ViewBindings.findChildViewById(rootView, id);
      if (btnPrewarmLocal == null) {
        break missingId;
      }

      id = R.id.btnRefreshTop;
      Button btnRefreshTop = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshTop == null) {
        break missingId;
      }

      // Checks run in field order, so when several ids are absent only the first one reached is
      // reported. For example, with both btnTestEnter and tvTestLog missing, the message names
      // btnTestEnter and tvTestLog is never looked up.
      id = R.id.btnTestEnter;
      Button btnTestEnter = ViewBindings.findChildViewById(rootView, id);
      if (btnTestEnter == null) {
        break missingId;
      }

      id = R.id.btnTestIdle;
      Button btnTestIdle = ViewBindings.findChildViewById(rootView, id);
      if (btnTestIdle == null) {
        break missingId;
      }

      id = R.id.btnTestQa;
      Button btnTestQa = ViewBindings.findChildViewById(rootView, id);
      if (btnTestQa == null) {
        break missingId;
      }

      id = R.id.btnVidClearClips;
      Button btnVidClearClips = ViewBindings.findChildViewById(rootView, id);
      if (btnVidClearClips == null) {
        break missingId;
      }

      id = R.id.btnVidGenerate;
      Button btnVidGenerate = ViewBindings.findChildViewById(rootView, id);
      if (btnVidGenerate == null) {
        break missingId;
      }

      id = R.id.btnVidPickStyle;
      Button btnVidPickStyle = ViewBindings.findChildViewById(rootView, id);
      if (btnVidPickStyle == null) {
        break missingId;
      }

      id = R.id.btnVidPickTask;
      // Looked up as a LinearLayout to match its field; if the layout gave this id to a Button,
      // this assignment would throw ClassCastException instead of breaking out of the block.
      LinearLayout btnVidPickTask = ViewBindings.findChildViewById(rootView, id);
      if (btnVidPickTask == null) {
        break missingId;
      }

      id = R.id.btnVidPickVoice;
      Button btnVidPickVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnVidPickVoice == null) {
        break missingId;
      }

      id = R.id.btnVidRefresh;
      Button btnVidRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnVidRefresh == null) {
        break missingId;
      }

      id = R.id.btnVidSelectClips;
      Button btnVidSelectClips = ViewBindings.findChildViewById(rootView, id);
      if (btnVidSelectClips == null) {
        break missingId;
      }

      id = R.id.btnVidSelectFiles;
      Button btnVidSelectFiles = ViewBindings.findChildViewById(rootView, id);
      if (btnVidSelectFiles == null) {
        break missingId;
      }

      id = R.id.etVidBadge;
      EditText etVidBadge = ViewBindings.findChildViewById(rootView, id);
      if (etVidBadge == null) {
        break missingId;
      }

      id = R.id.etVidTitle;
      EditText etVidTitle = ViewBindings.findChildViewById(rootView, id);
      if (etVidTitle == null) {
        break missingId;
      }

      id = R.id.llPermWarningBanner;
      LinearLayout llPermWarningBanner = ViewBindings.findChildViewById(rootView, id);
      if (llPermWarningBanner == null) {
        break missingId;
      }

      id = R.id.llTaskList;
      LinearLayout llTaskList = ViewBindings.findChildViewById(rootView, id);
      if (llTaskList == null) {
        break missingId;
      }

      id = R.id.llVideoProjects;
      LinearLayout llVideoProjects = ViewBindings.findChildViewById(rootView, id);
      if (llVideoProjects == null) {
        break missingId;
      }

      id = R.id.navTabLive;
      Button navTabLive = ViewBindings.findChildViewById(rootView, id);
      if (navTabLive == null) {
        break missingId;
      }

      id = R.id.navTabProfile;
      Button navTabProfile = ViewBindings.findChildViewById(rootView, id);
      if (navTabProfile == null) {
        break missingId;
      }

      id = R.id.navTabVideo;
      Button navTabVideo = ViewBindings.findChildViewById(rootView, id);
      if (navTabVideo == null) {
        break missingId;
      }

      id = R.id.navTabVoice;
      Button navTabVoice = ViewBindings.findChildViewById(rootView, id);
      if (navTabVoice == null) {
        break missingId;
      }

      id = R.id.tabLiveView;
      LinearLayout tabLiveView = ViewBindings.findChildViewById(rootView, id);
      if (tabLiveView == null) {
        break missingId;
      }

      id = R.id.tabProfileView;
      ScrollView tabProfileView = ViewBindings.findChildViewById(rootView, id);
      if (tabProfileView == null) {
        break missingId;
      }

      id = R.id.tabVideoView;
      ScrollView tabVideoView = ViewBindings.findChildViewById(rootView, id);
      if (tabVideoView == null) {
        break missingId;
      }

      id = R.id.tabVoiceView;
      ScrollView tabVoiceView = ViewBindings.findChildViewById(rootView, id);
      if (tabVoiceView == null) {
        break missingId;
      }

      // TextView lookups also accept any subclass found under the id, such as a Button or an
      // EditText, since both extend TextView; only a view outside that hierarchy fails the cast.
      id = R.id.tvLiveExpireDate;
      TextView tvLiveExpireDate = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveExpireDate == null) {
        break missingId;
      }

      id = R.id.tvLiveHeaderStore;
      TextView tvLiveHeaderStore = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveHeaderStore == null) {
        break missingId;
      }

      id = R.id.tvPermAcc;
      TextView tvPermAcc = ViewBindings.findChildViewById(rootView, id);
      if (tvPermAcc == null) {
        break missingId;
      }

      id = R.id.tvPermBannerText;
      TextView tvPermBannerText = ViewBindings.findChildViewById(rootView, id);
      if (tvPermBannerText == null) {
        break missingId;
      }

      id = R.id.tvPermMic;
      TextView tvPermMic = ViewBindings.findChildViewById(rootView, id);
      if (tvPermMic == null) {
        break missingId;
      }

      id = R.id.tvPermOverlay;
      TextView tvPermOverlay = ViewBindings.findChildViewById(rootView, id);
      if (tvPermOverlay == null) {
        break missingId;
      }

      id = R.id.tvProfileAccount;
      TextView tvProfileAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileAccount == null) {
        break missingId;
      }

      id = R.id.tvProfileBalance;
      TextView tvProfileBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileBalance == null) {
        break missingId;
      }

      id = R.id.tvProfileServerUrl;
      TextView tvProfileServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileServerUrl == null) {
        break missingId;
      }

      id = R.id.tvProfileStoreName;
      TextView tvProfileStoreName = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileStoreName == null) {
        break missingId;
      }

      id = R.id.tvSlotExpire;
      TextView tvSlotExpire = ViewBindings.findChildViewById(rootView, id);
      if (tvSlotExpire == null) {
        break missingId;
      }

      id = R.id.tvSlotLiveBadge;
      TextView tvSlotLiveBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvSlotLiveBadge == null) {
        break missingId;
      }

      id = R.id.tvSlotUsed;
      TextView tvSlotUsed = ViewBindings.findChildViewById(rootView, id);
      if (tvSlotUsed == null) {
        break missingId;
      }

      id = R.id.tvTestLog;
      TextView tvTestLog = ViewBindings.findChildViewById(rootView, id);
      if (tvTestLog == null) {
        break missingId;
      }

      id = R.id.tvTotalHours;
      TextView tvTotalHours = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalHours == null) {
        break missingId;
      }

      id = R.id.tvVidClipsStatus;
      TextView tvVidClipsStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvVidClipsStatus == null) {
        break missingId;
      }

      id = R.id.tvVidTaskLabel;
      TextView tvVidTaskLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvVidTaskLabel == null) {
        break missingId;
      }

      // Last required lookup. Once it passes, every local is non-null and the block can end only
      // through the return below.
      id = R.id.tvVoiceActive;
      TextView tvVoiceActive = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceActive == null) {
        break missingId;
      }

      // The cast of rootView is the only check of the root's own class. The argument order must
      // mirror the constructor's parameters, because no name links an argument to its field.
      return new ActivityMainBinding((LinearLayout) rootView, btnChangeServerUrl, btnCreateTask,
          btnForceStop, btnGoPermGuide, btnLogout, btnOpenMembership, btnOpenOrders,
          btnOpenRecharge, btnOpenRedeemCard, btnOpenScripts, btnOpenTutorial, btnOpenVoices,
          btnPermAcc, btnPermMic, btnPermOverlay, btnPrewarmLocal, btnRefreshTop, btnTestEnter,
          btnTestIdle, btnTestQa, btnVidClearClips, btnVidGenerate, btnVidPickStyle, btnVidPickTask,
          btnVidPickVoice, btnVidRefresh, btnVidSelectClips, btnVidSelectFiles, etVidBadge,
          etVidTitle, llPermWarningBanner, llTaskList, llVideoProjects, navTabLive, navTabProfile,
          navTabVideo, navTabVoice, tabLiveView, tabProfileView, tabVideoView, tabVoiceView,
          tvLiveExpireDate, tvLiveHeaderStore, tvPermAcc, tvPermBannerText, tvPermMic,
          tvPermOverlay, tvProfileAccount, tvProfileBalance, tvProfileServerUrl,
          tvProfileStoreName, tvSlotExpire, tvSlotLiveBadge, tvSlotUsed, tvTestLog, tvTotalHours,
          tvVidClipsStatus, tvVidTaskLabel, tvVoiceActive);
    }
    // The id variable still holds the id whose lookup failed, because each break happens before
    // the next id is assigned. The name returned has the form package:type/entry, e.g.
    // "com.syritor.assistant:id/btnLogout".
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing is returned on this path and the views already found are dropped, so callers of bind
    // or inflate receive either a complete binding or this exception. With only tvVoiceActive
    // missing, the message reads "Missing required view with ID:
    // com.syritor.assistant:id/tvVoiceActive".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
