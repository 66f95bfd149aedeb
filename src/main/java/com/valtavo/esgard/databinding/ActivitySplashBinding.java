/*
 * View binding for the splash layout. bind looks up the four required children by id in a fixed
 * order, then builds the binding. The first missing child ends the lookup and throws
 * NullPointerException with that child's resource name, so later ids are never checked. The root
 * is also the main field, so rootView and main are the same LinearLayout and main needs no lookup.
 */
package com.valtavo.esgard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valtavo.esgard.R;

/**
 * Binding for R.layout.activity_splash. The root carries the id main and is also the field main.
 */
public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView appVersion;

  @NonNull
  public final TextView failedFetch;

  @NonNull
  public final LinearLayout main;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button tryagainBtn;

  private ActivitySplashBinding(@NonNull LinearLayout rootView, @NonNull TextView appVersion,
      @NonNull TextView failedFetch, @NonNull LinearLayout main, @NonNull ProgressBar progressBar,
      @NonNull Button tryagainBtn) {
    this.rootView = rootView;
    this.appVersion = appVersion;
    this.failedFetch = failedFetch;
    this.main = main;
    this.progressBar = progressBar;
    this.tryagainBtn = tryagainBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must not be null, since addView is called on it. The
    // one-argument inflate passes null together with false.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // id always holds the last id looked up, which is the one reported after a break.
    int id;
    missingId: {
      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.failed_fetch;
      TextView failedFetch = ViewBindings.findChildViewById(rootView, id);
      if (failedFetch == null) {
        break missingId;
      }

      // This cast throws ClassCastException, not the missing-view exception, if the root isn't a
      // LinearLayout.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tryagain_btn;
      Button tryagainBtn = ViewBindings.findChildViewById(rootView, id);
      if (tryagainBtn == null) {
        break missingId;
      }

      return new ActivitySplashBinding((LinearLayout) rootView, appVersion, failedFetch, main,
          progressBar, tryagainBtn);
    }
    // getResourceName gives the full package:type/name form of the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
