/*
 * Binds the main fragment layout, R.layout.fragment_main, to sixteen typed child references under
 * a ConstraintLayout root. They include a ViewPager2 bannerSlider, a ShadowView btnConnect, a
 * RippleBackground content view, a Guideline, several ImageViews and TextViews, and a ProgressBar.
 * inflate creates the tree and hands its root to bind, which looks up each id in field order and
 * either builds the instance with every child present or throws for the first one missing. Several
 * resource ids use underscores while the fields are camel-cased, so error messages give the
 * resource name, not the field name.
 */
package com.valtavo.esgard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.skyfishjy.library.RippleBackground;
import com.valtavo.esgard.R;
import com.valtavo.esgard.util.shadow.ShadowView;

public final class FragmentMainBinding implements ViewBinding {
  /**
   * Reached only through getRoot, which returns the ConstraintLayout type so callers need no cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ViewPager2 bannerSlider;

  @NonNull
  public final Button btnAddMoreTime;

  @NonNull
  public final Button btnChangeServer;

  /**
   * Typed as the app's own ShadowView, so the layout element with id btn_connect must be that
   * class or a subclass.
   */
  @NonNull
  public final ShadowView btnConnect;

  /**
   * Declared as a RippleBackground from a library, so the content id must sit on that widget for
   * the assignment cast in bind to succeed.
   */
  @NonNull
  public final RippleBackground content;

  /**
   * Required like every other child even though it only positions views, so removing the Guideline
   * from the layout makes bind throw.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ImageView imageView4;

  @NonNull
  public final ImageView imgMenu;

  @NonNull
  public final ImageView imgReferral;

  @NonNull
  public final TextView lblConnect;

  @NonNull
  public final TextView lblName;

  @NonNull
  public final TextView lblTime;

  @NonNull
  public final TextView lblTimerFake;

  @NonNull
  public final ImageView mapMock;

  @NonNull
  public final ProgressBar progressConnect;

  /**
   * Private, so instances come only from bind, after every one of the sixteen children has been
   * found.
   */
  private FragmentMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ViewPager2 bannerSlider, @NonNull Button btnAddMoreTime,
      @NonNull Button btnChangeServer, @NonNull ShadowView btnConnect,
      @NonNull RippleBackground content, @NonNull Guideline guideline,
      @NonNull ImageView imageView, @NonNull ImageView imageView4, @NonNull ImageView imgMenu,
      @NonNull ImageView imgReferral, @NonNull TextView lblConnect, @NonNull TextView lblName,
      @NonNull TextView lblTime, @NonNull TextView lblTimerFake, @NonNull ImageView mapMock,
      @NonNull ProgressBar progressConnect) {
    this.rootView = rootView;
    this.bannerSlider = bannerSlider;
    this.btnAddMoreTime = btnAddMoreTime;
    this.btnChangeServer = btnChangeServer;
    this.btnConnect = btnConnect;
    this.content = content;
    this.guideline = guideline;
    this.imageView = imageView;
    this.imageView4 = imageView4;
    this.imgMenu = imgMenu;
    this.imgReferral = imgReferral;
    this.lblConnect = lblConnect;
    this.lblName = lblName;
    this.lblTime = lblTime;
    this.lblTimerFake = lblTimerFake;
    this.mapMock = mapMock;
    this.progressConnect = progressConnect;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attachment, so no container shapes the root's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view here, so the value passed to bind is always the
    // inflated root. Passing the parent only lets its LayoutParams apply.
    View root = inflater.inflate(R.layout.fragment_main, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainBinding bind(@NonNull View rootView) {
    // The first missing child breaks out so its resource name can be reported.
    int id;
    missingId: {
      // Lookups run in field order and id tracks the current one, so a break reports the earliest
      // missing view.
      id = R.id.bannerSlider;
      ViewPager2 bannerSlider = ViewBindings.findChildViewById(rootView, id);
      if (bannerSlider == null) {
        break missingId;
      }

      // The resource id is btn_add_more_time while the field is btnAddMoreTime. A missing view is
      // reported under the underscore name.
      id = R.id.btn_add_more_time;
      Button btnAddMoreTime = ViewBindings.findChildViewById(rootView, id);
      if (btnAddMoreTime == null) {
        break missingId;
      }

      id = R.id.btnChangeServer;
      Button btnChangeServer = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeServer == null) {
        break missingId;
      }

      // Both a missing view and a view of a type other than ShadowView stop binding here. The
      // first reports the id btn_connect, the second throws ClassCastException.
      id = R.id.btn_connect;
      ShadowView btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.content;
      RippleBackground content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.imageView4;
      ImageView imageView4 = ViewBindings.findChildViewById(rootView, id);
      if (imageView4 == null) {
        break missingId;
      }

      id = R.id.imgMenu;
      ImageView imgMenu = ViewBindings.findChildViewById(rootView, id);
      if (imgMenu == null) {
        break missingId;
      }

      id = R.id.imgReferral;
      ImageView imgReferral = ViewBindings.findChildViewById(rootView, id);
      if (imgReferral == null) {
        break missingId;
      }

      // The resource ids from here to progress_connect all use underscores. Their exception
      // messages name lbl_connect, lbl_name, lbl_time, lbl_timer_fake, map_mock or
      // progress_connect rather than the fields.
      id = R.id.lbl_connect;
      TextView lblConnect = ViewBindings.findChildViewById(rootView, id);
      if (lblConnect == null) {
        break missingId;
      }

      id = R.id.lbl_name;
      TextView lblName = ViewBindings.findChildViewById(rootView, id);
      if (lblName == null) {
        break missingId;
      }

      id = R.id.lbl_time;
      TextView lblTime = ViewBindings.findChildViewById(rootView, id);
      if (lblTime == null) {
        break missingId;
      }

      id = R.id.lbl_timer_fake;
      TextView lblTimerFake = ViewBindings.findChildViewById(rootView, id);
      if (lblTimerFake == null) {
        break missingId;
      }

      id = R.id.map_mock;
      ImageView mapMock = ViewBindings.findChildViewById(rootView, id);
      if (mapMock == null) {
        break missingId;
      }

      id = R.id.progress_connect;
      ProgressBar progressConnect = ViewBindings.findChildViewById(rootView, id);
      if (progressConnect == null) {
        break missingId;
      }

      // The root cast happens only after all sixteen children are found. A root that is not a
      // ConstraintLayout then throws ClassCastException instead of the missing-view error.
      return new FragmentMainBinding((ConstraintLayout) rootView, bannerSlider, btnAddMoreTime,
          btnChangeServer, btnConnect, content, guideline, imageView, imageView4, imgMenu,
          imgReferral, lblConnect, lblName, lblTime, lblTimerFake, mapMock, progressConnect);
    }
    // Suppose only progress_connect is absent. Then fifteen lookups succeed, id holds
    // R.id.progress_connect, and the message is the fixed prefix followed by the full name ending
    // in id/progress_connect.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
