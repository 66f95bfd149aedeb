/*
 * Binds the share-referral dialog layout, R.layout.dialog_share_referral, under a LinearLayout
 * root. It holds two copy icons, a share MaterialButton, a code card and a link card, and the text
 * view shown in each card. inflate builds the tree, and bind looks up the seven children in field
 * order and stops at the first one absent, whose resource name goes into a NullPointerException. A
 * built instance therefore always holds seven non-null children.
 */
package com.valtavo.esgard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.valtavo.esgard.R;

public final class DialogShareReferralBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnCopyCode;

  @NonNull
  public final ImageView btnCopyLink;

  @NonNull
  public final MaterialButton btnShare;

  @NonNull
  public final MaterialCardView cardShareCode;

  @NonNull
  public final MaterialCardView cardShareLink;

  @NonNull
  public final TextView txtShareCode;

  @NonNull
  public final TextView txtShareLink;

  private DialogShareReferralBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnCopyCode,
      @NonNull ImageView btnCopyLink, @NonNull MaterialButton btnShare,
      @NonNull MaterialCardView cardShareCode, @NonNull MaterialCardView cardShareLink,
      @NonNull TextView txtShareCode, @NonNull TextView txtShareLink) {
    this.rootView = rootView;
    this.btnCopyCode = btnCopyCode;
    this.btnCopyLink = btnCopyLink;
    this.btnShare = btnShare;
    this.cardShareCode = cardShareCode;
    this.cardShareLink = cardShareLink;
    this.txtShareCode = txtShareCode;
    this.txtShareLink = txtShareLink;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogShareReferralBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes have no container to build LayoutParams
    // from, so the caller sets sizing when it adds the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShareReferralBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater; a non-null parent here only shapes the layout
    // params of the returned root.
    View root = inflater.inflate(R.layout.dialog_share_referral, parent, false);
    // A true attachToParent with a null parent fails on this call, so the two arguments must
    // agree.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogShareReferralBinding bind(@NonNull View rootView) {
    // The first missing child breaks out so its resource name can be reported.
    int id;
    missingId: {
      // id always holds the id currently being searched, so the code after the block can report
      // exactly which lookup failed.
      id = R.id.btnCopyCode;
      ImageView btnCopyCode = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyCode == null) {
        break missingId;
      }

      id = R.id.btnCopyLink;
      ImageView btnCopyLink = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyLink == null) {
        break missingId;
      }

      id = R.id.btnShare;
      // The result is cast to the local variable's type on assignment. A widget with this id that
      // is not a MaterialButton throws ClassCastException here rather than being reported as
      // missing.
      MaterialButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.cardShareCode;
      MaterialCardView cardShareCode = ViewBindings.findChildViewById(rootView, id);
      if (cardShareCode == null) {
        break missingId;
      }

      id = R.id.cardShareLink;
      MaterialCardView cardShareLink = ViewBindings.findChildViewById(rootView, id);
      if (cardShareLink == null) {
        break missingId;
      }

      id = R.id.txtShareCode;
      TextView txtShareCode = ViewBindings.findChildViewById(rootView, id);
      if (txtShareCode == null) {
        break missingId;
      }

      id = R.id.txtShareLink;
      TextView txtShareLink = ViewBindings.findChildViewById(rootView, id);
      if (txtShareLink == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all seven lookups succeed, so a root of
      // another type fails here with ClassCastException.
      return new DialogShareReferralBinding((LinearLayout) rootView, btnCopyCode, btnCopyLink,
          btnShare, cardShareCode, cardShareLink, txtShareCode, txtShareLink);
    }
    // Suppose cardShareLink is absent. Then btnCopyCode through cardShareCode succeed, id holds
    // R.id.cardShareLink, and the name comes back in package:type/entry form, ending in
    // id/cardShareLink.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
