/*
 * Binds the submit-referral dialog layout, R.layout.dialog_submit_referral, to its submit
 * MaterialButton and TextInputEditText under a LinearLayout root. inflate creates the views and
 * hands the root to bind, which looks up both children in that order before the private
 * constructor stores them.
 */
package com.valtavo.esgard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.valtavo.esgard.R;

public final class DialogSubmitReferralBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnSubmitReferral;

  @NonNull
  public final TextInputEditText editReferralInput;

  private DialogSubmitReferralBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnSubmitReferral, @NonNull TextInputEditText editReferralInput) {
    this.rootView = rootView;
    this.btnSubmitReferral = btnSubmitReferral;
    this.editReferralInput = editReferralInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSubmitReferralBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, leaving placement of the root to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSubmitReferralBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent only supplies layout params; attaching happens below, and only when
    // requested.
    View root = inflater.inflate(R.layout.dialog_submit_referral, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSubmitReferralBinding bind(@NonNull View rootView) {
    // The first missing child breaks out so its resource name can be reported.
    int id;
    missingId: {
      // Assigned before the lookup so a break leaves id pointing at the absent view.
      id = R.id.btnSubmitReferral;
      MaterialButton btnSubmitReferral = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitReferral == null) {
        break missingId;
      }

      id = R.id.editReferralInput;
      TextInputEditText editReferralInput = ViewBindings.findChildViewById(rootView, id);
      if (editReferralInput == null) {
        break missingId;
      }

      return new DialogSubmitReferralBinding((LinearLayout) rootView, btnSubmitReferral,
          editReferralInput);
    }
    // Suppose the button is present but the edit text is missing. Then id is
    // R.id.editReferralInput and the message ends with that entry's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
