/*
 * View binding for the referral dialog layout: two MaterialButtons and four TextViews, all
 * required. inflate builds the layout and attaches it only on the caller's flag. bind then finds
 * each child by id in a fixed order and passes all six, with the root, to the private constructor.
 * The lookup stops at the first missing child, so a layout lacking several views reports only the
 * earliest in this order.
 */
package com.valtavo.esgard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.valtavo.esgard.R;

/**
 * Binding for R.layout.dialog_referral. Every listed view must exist in the layout, or bind throws.
 */
public final class DialogReferralBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnOpenShare;

  @NonNull
  public final MaterialButton btnOpenSubmitDialog;

  @NonNull
  public final TextView currentUserStatus;

  @NonNull
  public final TextView txtActiveReferrals;

  @NonNull
  public final TextView txtMyReferralId;

  @NonNull
  public final TextView txtTotalReferrals;

  private DialogReferralBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnOpenShare, @NonNull MaterialButton btnOpenSubmitDialog,
      @NonNull TextView currentUserStatus, @NonNull TextView txtActiveReferrals,
      @NonNull TextView txtMyReferralId, @NonNull TextView txtTotalReferrals) {
    this.rootView = rootView;
    this.btnOpenShare = btnOpenShare;
    this.btnOpenSubmitDialog = btnOpenSubmitDialog;
    this.currentUserStatus = currentUserStatus;
    this.txtActiveReferrals = txtActiveReferrals;
    this.txtMyReferralId = txtMyReferralId;
    this.txtTotalReferrals = txtTotalReferrals;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogReferralBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogReferralBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given with attach false, so the inflater can build layout params for it
    // without adding the view. addView below then adds it once.
    View root = inflater.inflate(R.layout.dialog_referral, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogReferralBinding bind(@NonNull View rootView) {
    // Each lookup sets id before searching, so after a break, id names the view that was not
    // found.
    int id;
    missingId: {
      // findChildViewById searches below the root, and its generic return gives the field's
      // declared type.
      id = R.id.btnOpenShare;
      MaterialButton btnOpenShare = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenShare == null) {
        break missingId;
      }

      id = R.id.btnOpenSubmitDialog;
      MaterialButton btnOpenSubmitDialog = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenSubmitDialog == null) {
        break missingId;
      }

      id = R.id.currentUserStatus;
      TextView currentUserStatus = ViewBindings.findChildViewById(rootView, id);
      if (currentUserStatus == null) {
        break missingId;
      }

      id = R.id.txtActiveReferrals;
      TextView txtActiveReferrals = ViewBindings.findChildViewById(rootView, id);
      if (txtActiveReferrals == null) {
        break missingId;
      }

      id = R.id.txtMyReferralId;
      TextView txtMyReferralId = ViewBindings.findChildViewById(rootView, id);
      if (txtMyReferralId == null) {
        break missingId;
      }

      id = R.id.txtTotalReferrals;
      TextView txtTotalReferrals = ViewBindings.findChildViewById(rootView, id);
      if (txtTotalReferrals == null) {
        break missingId;
      }

      // This line is reached only when all six lookups succeeded. A root that isn't a LinearLayout
      // throws ClassCastException here.
      return new DialogReferralBinding((LinearLayout) rootView, btnOpenShare, btnOpenSubmitDialog,
          currentUserStatus, txtActiveReferrals, txtMyReferralId, txtTotalReferrals);
    }
    // For example, a layout without txtMyReferralId fails with that resource name, after the four
    // earlier views were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
