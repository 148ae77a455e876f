/*
 * Builds a typed holder for the activity_main layout. inflate turns the layout into views, then
 * bind looks up each of the 28 required child views by ID and passes them, with the root, to the
 * private constructor. Lookups stop at the first ID that finds nothing, and bind throws with that
 * ID's resource name rather than return a partly filled holder. MainActivity calls inflate once in
 * onCreate and reads the public fields after that; no lookup happens after construction.
 */
package com.ixronor.watchnav.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixronor.watchnav.mobile.R;

import org.maplibre.android.maps.MapView;

/**
 * Holds one reference to each view with an ID in the activity_main layout, plus the root. Every
 * field is set once by bind() and is never null afterwards.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the root to FrameLayout, so the layout's root must be one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnClearDest;

  @NonNull
  public final Button btnMapTheme;

  @NonNull
  public final Button btnSimCurrentRoute;

  @NonNull
  public final Button btnStartRealGps;

  @NonNull
  public final Button btnStopNav;

  @NonNull
  public final Button btnUpdateApp;

  /**
   * The only ImageButton among the buttons; the others are plain Button.
   */
  @NonNull
  public final ImageButton btnVoiceMute;

  @NonNull
  public final EditText etDestination;

  @NonNull
  public final EditText etOrigin;

  @NonNull
  public final LinearLayout hazardClusterPhone;

  @NonNull
  public final ImageView ivHazardCircle;

  /**
   * The MapLibre map view, which needs the activity's lifecycle calls forwarded to it.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final LinearLayout routePlannerCard;

  @NonNull
  public final LinearLayout speedClusterPhone;

  @NonNull
  public final LinearLayout statusRow;

  /**
   * The activity adds and removes rows in it at runtime.
   */
  @NonNull
  public final LinearLayout suggestionsContainer;

  @NonNull
  public final LinearLayout turnBanner;

  @NonNull
  public final TextView tvBottomStatus;

  @NonNull
  public final TextView tvBottomSub;

  @NonNull
  public final TextView tvCurrentSpeed;

  @NonNull
  public final TextView tvHazardBanner;

  @NonNull
  public final TextView tvHazardDistancePhone;

  @NonNull
  public final TextView tvSpeedLimit;

  @NonNull
  public final TextView tvStepArrow;

  @NonNull
  public final TextView tvStepDistance;

  @NonNull
  public final TextView tvStepStreet;

  @NonNull
  public final TextView tvWatchStatus;

  @NonNull
  public final TextView tvWatchZoomHint;

  /**
   * Private, so instances come only from bind. Arguments are positional and many share a type,
   * with eleven TextViews in a row, so swapping two in the call from bind still compiles and
   * silently mismatches fields.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull Button btnClearDest,
      @NonNull Button btnMapTheme,
      @NonNull Button btnSimCurrentRoute,
      @NonNull Button btnStartRealGps,
      @NonNull Button btnStopNav,
      @NonNull Button btnUpdateApp,
      @NonNull ImageButton btnVoiceMute,
      @NonNull EditText etDestination,
      @NonNull EditText etOrigin,
      @NonNull LinearLayout hazardClusterPhone,
      @NonNull ImageView ivHazardCircle,
      @NonNull MapView mapView,
      @NonNull LinearLayout routePlannerCard,
      @NonNull LinearLayout speedClusterPhone,
      @NonNull LinearLayout statusRow,
      @NonNull LinearLayout suggestionsContainer,
      @NonNull LinearLayout turnBanner,
      @NonNull TextView tvBottomStatus,
      @NonNull TextView tvBottomSub,
      @NonNull TextView tvCurrentSpeed,
      @NonNull TextView tvHazardBanner,
      @NonNull TextView tvHazardDistancePhone,
      @NonNull TextView tvSpeedLimit,
      @NonNull TextView tvStepArrow,
      @NonNull TextView tvStepDistance,
      @NonNull TextView tvStepStreet,
      @NonNull TextView tvWatchStatus,
      @NonNull TextView tvWatchZoomHint) {
    // Plain copies with no checks; bind has already made sure each argument is non-null.
    this.rootView = rootView;
    this.btnClearDest = btnClearDest;
    this.btnMapTheme = btnMapTheme;
    this.btnSimCurrentRoute = btnSimCurrentRoute;
    this.btnStartRealGps = btnStartRealGps;
    this.btnStopNav = btnStopNav;
    this.btnUpdateApp = btnUpdateApp;
    this.btnVoiceMute = btnVoiceMute;
    this.etDestination = etDestination;
    this.etOrigin = etOrigin;
    this.hazardClusterPhone = hazardClusterPhone;
    this.ivHazardCircle = ivHazardCircle;
    this.mapView = mapView;
    this.routePlannerCard = routePlannerCard;
    this.speedClusterPhone = speedClusterPhone;
    this.statusRow = statusRow;
    this.suggestionsContainer = suggestionsContainer;
    this.turnBanner = turnBanner;
    this.tvBottomStatus = tvBottomStatus;
    this.tvBottomSub = tvBottomSub;
    this.tvCurrentSpeed = tvCurrentSpeed;
    this.tvHazardBanner = tvHazardBanner;
    this.tvHazardDistancePhone = tvHazardDistancePhone;
    this.tvSpeedLimit = tvSpeedLimit;
    this.tvStepArrow = tvStepArrow;
    this.tvStepDistance = tvStepDistance;
    this.tvStepStreet = tvStepStreet;
    this.tvWatchStatus = tvWatchStatus;
    this.tvWatchZoomHint = tvWatchZoomHint;
  }

  /**
   * The same object that was passed to bind, typed as FrameLayout.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is created unattached, and its layout_ attributes are not turned
    // into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attach set to false, so inflate returns the layout's own root and not
    // the parent; attaching is done by hand, and bind always receives the layout root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Attaching needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it still names the view that was not found.
    int id;
    // A failed lookup breaks out with id still naming the missing view.
    missingId: {
      // IDs are checked in the same order as the fields; when several are missing, only the first
      // in this order is reported.
      id = R.id.btnClearDest;
      // Searches the views under rootView and returns null when none has this ID. A view of
      // another type with this ID throws ClassCastException on assignment instead of the
      // missing-view error.
      Button btnClearDest = ViewBindings.findChildViewById(rootView, id);
      if (btnClearDest == null) {
        break missingId;
      }

      id = R.id.btnMapTheme;
      Button btnMapTheme = ViewBindings.findChildViewById(rootView, id);
      if (btnMapTheme == null) {
        break missingId;
      }

      id = R.id.btnSimCurrentRoute;
      Button btnSimCurrentRoute = ViewBindings.findChildViewById(rootView, id);
      if (btnSimCurrentRoute == null) {
        break missingId;
      }

      id = R.id.btnStartRealGps;
      Button btnStartRealGps = ViewBindings.findChildViewById(rootView, id);
      if (btnStartRealGps == null) {
        break missingId;
      }

      id = R.id.btnStopNav;
      Button btnStopNav = ViewBindings.findChildViewById(rootView, id);
      if (btnStopNav == null) {
        break missingId;
      }

      id = R.id.btnUpdateApp;
      Button btnUpdateApp = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateApp == null) {
        break missingId;
      }

      id = R.id.btnVoiceMute;
      ImageButton btnVoiceMute = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceMute == null) {
        break missingId;
      }

      id = R.id.etDestination;
      EditText etDestination = ViewBindings.findChildViewById(rootView, id);
      if (etDestination == null) {
        break missingId;
      }

      id = R.id.etOrigin;
      EditText etOrigin = ViewBindings.findChildViewById(rootView, id);
      if (etOrigin == null) {
        break missingId;
      }

      id = R.id.hazardClusterPhone;
      LinearLayout hazardClusterPhone = ViewBindings.findChildViewById(rootView, id);
      if (hazardClusterPhone == null) {
        break missingId;
      }

      id = R.id.ivHazardCircle;
      ImageView ivHazardCircle = ViewBindings.findChildViewById(rootView, id);
      if (ivHazardCircle == null) {
        break missingId;
      }

      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.routePlannerCard;
      LinearLayout routePlannerCard = ViewBindings.findChildViewById(rootView, id);
      if (routePlannerCard == null) {
        break missingId;
      }

      id = R.id.speedClusterPhone;
      LinearLayout speedClusterPhone = ViewBindings.findChildViewById(rootView, id);
      if (speedClusterPhone == null) {
        break missingId;
      }

      id = R.id.statusRow;
      LinearLayout statusRow = ViewBindings.findChildViewById(rootView, id);
      if (statusRow == null) {
        break missingId;
      }

      id = R.id.suggestionsContainer;
      LinearLayout suggestionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (suggestionsContainer == null) {
        break missingId;
      }

      id = R.id.turnBanner;
      LinearLayout turnBanner = ViewBindings.findChildViewById(rootView, id);
      if (turnBanner == null) {
        break missingId;
      }

      id = R.id.tvBottomStatus;
      TextView tvBottomStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBottomStatus == null) {
        break missingId;
      }

      id = R.id.tvBottomSub;
      TextView tvBottomSub = ViewBindings.findChildViewById(rootView, id);
      if (tvBottomSub == null) {
        break missingId;
      }

      id = R.id.tvCurrentSpeed;
      TextView tvCurrentSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentSpeed == null) {
        break missingId;
      }

      id = R.id.tvHazardBanner;
      TextView tvHazardBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvHazardBanner == null) {
        break missingId;
      }

      id = R.id.tvHazardDistancePhone;
      TextView tvHazardDistancePhone = ViewBindings.findChildViewById(rootView, id);
      if (tvHazardDistancePhone == null) {
        break missingId;
      }

      id = R.id.tvSpeedLimit;
      TextView tvSpeedLimit = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedLimit == null) {
        break missingId;
      }

      id = R.id.tvStepArrow;
      TextView tvStepArrow = ViewBindings.findChildViewById(rootView, id);
      if (tvStepArrow == null) {
        break missingId;
      }

      id = R.id.tvStepDistance;
      TextView tvStepDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvStepDistance == null) {
        break missingId;
      }

      id = R.id.tvStepStreet;
      TextView tvStepStreet = ViewBindings.findChildViewById(rootView, id);
      if (tvStepStreet == null) {
        break missingId;
      }

      id = R.id.tvWatchStatus;
      TextView tvWatchStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchStatus == null) {
        break missingId;
      }

      id = R.id.tvWatchZoomHint;
      TextView tvWatchZoomHint = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchZoomHint == null) {
        break missingId;
      }

      // Reached only when all 28 lookups succeeded; the cast throws ClassCastException if the root
      // is not a FrameLayout.
      return new ActivityMainBinding((FrameLayout) rootView, btnClearDest, btnMapTheme,
          btnSimCurrentRoute, btnStartRealGps, btnStopNav, btnUpdateApp, btnVoiceMute,
          etDestination, etOrigin, hazardClusterPhone, ivHazardCircle, mapView, routePlannerCard,
          speedClusterPhone, statusRow, suggestionsContainer, turnBanner, tvBottomStatus,
          tvBottomSub, tvCurrentSpeed, tvHazardBanner, tvHazardDistancePhone, tvSpeedLimit,
          tvStepArrow, tvStepDistance, tvStepStreet, tvWatchStatus, tvWatchZoomHint);
    }
    // Reached only through a break. getResourceName gives the full resource name: if etOrigin is
    // missing, the first eight lookups succeed and the message ends in :id/etOrigin.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so inflate and bind never hand back a partial holder; in
    // MainActivity.onCreate nothing catches it, and the activity fails to start.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
