/*
 * Connects the views of the activity_watch_nav layout to typed fields so callers can reach them
 * without looking them up themselves. The inflate overloads build the view tree from that layout
 * and pass its root to bind. bind finds each required child by ID and either builds the binding or
 * throws one exception that names the first ID it could not find. The constructor is private, so a
 * binding is only made through inflate or bind, and every field is final, so the references stay
 * fixed for the life of the binding. Many views come in two copies, one with a NoMap suffix, and
 * the binding keeps both as separate fields.
 */
package com.ixronor.watchnav.wear.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixronor.watchnav.wear.ManeuverArrowView;
import com.ixronor.watchnav.wear.R;
import com.ixronor.watchnav.wear.RoundBezelMaskView;

public final class ActivityWatchNavBinding implements ViewBinding {
  /**
   * The root returned by getRoot. bind casts the view it is given to FrameLayout, so a root of any
   * other type fails there with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Separate from arrowViewNoMap. Both are found in the same tree, so updating one leaves the
   * other as it was.
   */
  @NonNull
  public final ManeuverArrowView arrowView;

  @NonNull
  public final ManeuverArrowView arrowViewNoMap;

  @NonNull
  public final TextView btnWatchClose;

  @NonNull
  public final ImageView btnWatchMute;

  @NonNull
  public final LinearLayout hazardClusterNoMap;

  @NonNull
  public final LinearLayout hazardClusterWatch;

  @NonNull
  public final LinearLayout idleContainer;

  @NonNull
  public final ImageView ivMapCrop;

  @NonNull
  public final ImageView ivWatchHazard;

  @NonNull
  public final ImageView ivWatchHazardNoMap;

  @NonNull
  public final LinearLayout navNoMapContainer;

  @NonNull
  public final LinearLayout navOverlayContainer;

  @NonNull
  public final RoundBezelMaskView roundBezelMask;

  @NonNull
  public final FrameLayout speedCluster;

  @NonNull
  public final TextClock tcWatchClock;

  @NonNull
  public final TextView tvIdleTitle;

  @NonNull
  public final TextView tvTapForMapHint;

  @NonNull
  public final TextView tvWatchCurSpeed;

  @NonNull
  public final TextView tvWatchCurSpeedNoMap;

  @NonNull
  public final TextView tvWatchEta;

  @NonNull
  public final TextView tvWatchEtaNoMap;

  @NonNull
  public final TextView tvWatchHazardDist;

  @NonNull
  public final TextView tvWatchHazardDistNoMap;

  @NonNull
  public final TextView tvWatchSpeedLimit;

  @NonNull
  public final TextView tvWatchSpeedLimitNoMap;

  @NonNull
  public final TextView tvWatchStepDist;

  @NonNull
  public final TextView tvWatchStepDistNoMap;

  @NonNull
  public final TextView tvWatchStreet;

  @NonNull
  public final TextView tvWatchStreetNoMap;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View vAlertRing;

  /**
   * The same object as rootView, because bind passes the root into both parameters.
   */
  @NonNull
  public final FrameLayout watchRoot;

  /**
   * Only stores the references. All lookups and null checks happen in bind before this runs, so
   * every argument is already non-null.
   */
  private ActivityWatchNavBinding(@NonNull FrameLayout rootView, @NonNull ManeuverArrowView arrowView,
      @NonNull ManeuverArrowView arrowViewNoMap, @NonNull TextView btnWatchClose,
      @NonNull ImageView btnWatchMute, @NonNull LinearLayout hazardClusterNoMap,
      @NonNull LinearLayout hazardClusterWatch, @NonNull LinearLayout idleContainer,
      @NonNull ImageView ivMapCrop, @NonNull ImageView ivWatchHazard,
      @NonNull ImageView ivWatchHazardNoMap, @NonNull LinearLayout navNoMapContainer,
      @NonNull LinearLayout navOverlayContainer, @NonNull RoundBezelMaskView roundBezelMask,
      @NonNull FrameLayout speedCluster, @NonNull TextClock tcWatchClock,
      @NonNull TextView tvIdleTitle, @NonNull TextView tvTapForMapHint,
      @NonNull TextView tvWatchCurSpeed, @NonNull TextView tvWatchCurSpeedNoMap,
      @NonNull TextView tvWatchEta, @NonNull TextView tvWatchEtaNoMap,
      @NonNull TextView tvWatchHazardDist, @NonNull TextView tvWatchHazardDistNoMap,
      @NonNull TextView tvWatchSpeedLimit, @NonNull TextView tvWatchSpeedLimitNoMap,
      @NonNull TextView tvWatchStepDist, @NonNull TextView tvWatchStepDistNoMap,
      @NonNull TextView tvWatchStreet, @NonNull TextView tvWatchStreetNoMap, @NonNull View vAlertRing,
      @NonNull FrameLayout watchRoot) {
    this.rootView = rootView;
    this.arrowView = arrowView;
    this.arrowViewNoMap = arrowViewNoMap;
    this.btnWatchClose = btnWatchClose;
    this.btnWatchMute = btnWatchMute;
    this.hazardClusterNoMap = hazardClusterNoMap;
    this.hazardClusterWatch = hazardClusterWatch;
    this.idleContainer = idleContainer;
    this.ivMapCrop = ivMapCrop;
    this.ivWatchHazard = ivWatchHazard;
    this.ivWatchHazardNoMap = ivWatchHazardNoMap;
    this.navNoMapContainer = navNoMapContainer;
    this.navOverlayContainer = navOverlayContainer;
    this.roundBezelMask = roundBezelMask;
    this.speedCluster = speedCluster;
    this.tcWatchClock = tcWatchClock;
    this.tvIdleTitle = tvIdleTitle;
    this.tvTapForMapHint = tvTapForMapHint;
    this.tvWatchCurSpeed = tvWatchCurSpeed;
    this.tvWatchCurSpeedNoMap = tvWatchCurSpeedNoMap;
    this.tvWatchEta = tvWatchEta;
    this.tvWatchEtaNoMap = tvWatchEtaNoMap;
    this.tvWatchHazardDist = tvWatchHazardDist;
    this.tvWatchHazardDistNoMap = tvWatchHazardDistNoMap;
    this.tvWatchSpeedLimit = tvWatchSpeedLimit;
    this.tvWatchSpeedLimitNoMap = tvWatchSpeedLimitNoMap;
    this.tvWatchStepDist = tvWatchStepDist;
    this.tvWatchStepDistNoMap = tvWatchStepDistNoMap;
    this.tvWatchStreet = tvWatchStreet;
    this.tvWatchStreetNoMap = tvWatchStreetNoMap;
    this.vAlertRing = vAlertRing;
    this.watchRoot = watchRoot;
  }

  /**
   * Returns the stored root rather than watchRoot, though both refer to the same view.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the inflated root gets no layout params from a parent. Use the
   * three-argument form when the view will go into a known ViewGroup.
   */
  @NonNull
  public static ActivityWatchNavBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because it is used directly in addView.
   */
  @NonNull
  public static ActivityWatchNavBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes the parent with false so the inflater can build layout params from the parent's type
    // without adding the view yet. The add happens in the next step, so bind always receives the
    // layout's own root and never the parent that the inflater would return on an attaching call.
    View root = inflater.inflate(R.layout.activity_watch_nav, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up every required view under rootView and builds the binding, or throws
   * NullPointerException naming the first missing ID. The checks run in field order, so if several
   * views are absent only the earliest one checked is reported. For example, if both tvWatchEta
   * and vAlertRing are missing, the message names tvWatchEta.
   */
  @NonNull
  public static ActivityWatchNavBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any break leaves this labeled block with id still holding the ID of the view that was not
    // found, and the code after the block turns that ID into the error message. Reaching the end
    // of the block always returns instead.
    missingId: {
      // Each lookup writes id first, so a failed check needs no extra bookkeeping. Dropping one of
      // these assignments would make the message name the view checked before it.
      id = R.id.arrowView;
      ManeuverArrowView arrowView = ViewBindings.findChildViewById(rootView, id);
      if (arrowView == null) {
        break missingId;
      }

      id = R.id.arrowViewNoMap;
      ManeuverArrowView arrowViewNoMap = ViewBindings.findChildViewById(rootView, id);
      if (arrowViewNoMap == null) {
        break missingId;
      }

      id = R.id.btnWatchClose;
      TextView btnWatchClose = ViewBindings.findChildViewById(rootView, id);
      if (btnWatchClose == null) {
        break missingId;
      }

      id = R.id.btnWatchMute;
      ImageView btnWatchMute = ViewBindings.findChildViewById(rootView, id);
      if (btnWatchMute == null) {
        break missingId;
      }

      id = R.id.hazardClusterNoMap;
      LinearLayout hazardClusterNoMap = ViewBindings.findChildViewById(rootView, id);
      if (hazardClusterNoMap == null) {
        break missingId;
      }

      id = R.id.hazardClusterWatch;
      LinearLayout hazardClusterWatch = ViewBindings.findChildViewById(rootView, id);
      if (hazardClusterWatch == null) {
        break missingId;
      }

      id = R.id.idleContainer;
      LinearLayout idleContainer = ViewBindings.findChildViewById(rootView, id);
      if (idleContainer == null) {
        break missingId;
      }

      id = R.id.ivMapCrop;
      ImageView ivMapCrop = ViewBindings.findChildViewById(rootView, id);
      if (ivMapCrop == null) {
        break missingId;
      }

      id = R.id.ivWatchHazard;
      ImageView ivWatchHazard = ViewBindings.findChildViewById(rootView, id);
      if (ivWatchHazard == null) {
        break missingId;
      }

      id = R.id.ivWatchHazardNoMap;
      ImageView ivWatchHazardNoMap = ViewBindings.findChildViewById(rootView, id);
      if (ivWatchHazardNoMap == null) {
        break missingId;
      }

      id = R.id.navNoMapContainer;
      LinearLayout navNoMapContainer = ViewBindings.findChildViewById(rootView, id);
      if (navNoMapContainer == null) {
        break missingId;
      }

      id = R.id.navOverlayContainer;
      LinearLayout navOverlayContainer = ViewBindings.findChildViewById(rootView, id);
      if (navOverlayContainer == null) {
        break missingId;
      }

      id = R.id.roundBezelMask;
      RoundBezelMaskView roundBezelMask = ViewBindings.findChildViewById(rootView, id);
      if (roundBezelMask == null) {
        break missingId;
      }

      id = R.id.speedCluster;
      FrameLayout speedCluster = ViewBindings.findChildViewById(rootView, id);
      if (speedCluster == null) {
        break missingId;
      }

      id = R.id.tcWatchClock;
      TextClock tcWatchClock = ViewBindings.findChildViewById(rootView, id);
      if (tcWatchClock == null) {
        break missingId;
      }

      id = R.id.tvIdleTitle;
      TextView tvIdleTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvIdleTitle == null) {
        break missingId;
      }

      id = R.id.tvTapForMapHint;
      TextView tvTapForMapHint = ViewBindings.findChildViewById(rootView, id);
      if (tvTapForMapHint == null) {
        break missingId;
      }

      id = R.id.tvWatchCurSpeed;
      TextView tvWatchCurSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchCurSpeed == null) {
        break missingId;
      }

      id = R.id.tvWatchCurSpeedNoMap;
      TextView tvWatchCurSpeedNoMap = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchCurSpeedNoMap == null) {
        break missingId;
      }

      id = R.id.tvWatchEta;
      TextView tvWatchEta = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchEta == null) {
        break missingId;
      }

      id = R.id.tvWatchEtaNoMap;
      TextView tvWatchEtaNoMap = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchEtaNoMap == null) {
        break missingId;
      }

      id = R.id.tvWatchHazardDist;
      TextView tvWatchHazardDist = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchHazardDist == null) {
        break missingId;
      }

      id = R.id.tvWatchHazardDistNoMap;
      TextView tvWatchHazardDistNoMap = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchHazardDistNoMap == null) {
        break missingId;
      }

      id = R.id.tvWatchSpeedLimit;
      TextView tvWatchSpeedLimit = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchSpeedLimit == null) {
        break missingId;
      }

      id = R.id.tvWatchSpeedLimitNoMap;
      TextView tvWatchSpeedLimitNoMap = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchSpeedLimitNoMap == null) {
        break missingId;
      }

      id = R.id.tvWatchStepDist;
      TextView tvWatchStepDist = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchStepDist == null) {
        break missingId;
      }

      id = R.id.tvWatchStepDistNoMap;
      TextView tvWatchStepDistNoMap = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchStepDistNoMap == null) {
        break missingId;
      }

      id = R.id.tvWatchStreet;
      TextView tvWatchStreet = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchStreet == null) {
        break missingId;
      }

      id = R.id.tvWatchStreetNoMap;
      TextView tvWatchStreetNoMap = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchStreetNoMap == null) {
        break missingId;
      }

      id = R.id.vAlertRing;
      // Any view with this ID passes, since the type requested is plain View.
      View vAlertRing = ViewBindings.findChildViewById(rootView, id);
      if (vAlertRing == null) {
        break missingId;
      }

      // The root is not searched for by ID. rootView itself becomes watchRoot, and the cast throws
      // ClassCastException if rootView is not a FrameLayout.
      FrameLayout watchRoot = (FrameLayout) rootView;

      // The same cast is repeated for the root parameter, so rootView and watchRoot end up as one
      // object.
      return new ActivityWatchNavBinding((FrameLayout) rootView, arrowView, arrowViewNoMap,
          btnWatchClose, btnWatchMute, hazardClusterNoMap, hazardClusterWatch, idleContainer,
          ivMapCrop, ivWatchHazard, ivWatchHazardNoMap, navNoMapContainer, navOverlayContainer,
          roundBezelMask, speedCluster, tcWatchClock, tvIdleTitle, tvTapForMapHint, tvWatchCurSpeed,
          tvWatchCurSpeedNoMap, tvWatchEta, tvWatchEtaNoMap, tvWatchHazardDist,
          tvWatchHazardDistNoMap, tvWatchSpeedLimit, tvWatchSpeedLimitNoMap, tvWatchStepDist,
          tvWatchStepDistNoMap, tvWatchStreet, tvWatchStreetNoMap, vAlertRing, watchRoot);
    }
    // Turns the numeric ID into its full resource name, in the form package:type/entry, so the
    // message shows which view in the layout was missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown only for a missing view. A view that exists but has the wrong type surfaces instead
    // as ClassCastException from the typed assignments above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
