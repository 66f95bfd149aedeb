/*
 * Binds R.layout.item_server_row to a flag ImageView and two TextViews, tvPing and tvServerName,
 * under a LinearLayout root. The inflate overloads create the row and hand it to bind, which
 * resolves ivFlag, tvPing and tvServerName in that order. When more than one view is absent, only
 * the first in that sequence is reported.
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

import com.valtavo.esgard.R;

public final class ItemServerRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivFlag;

  @NonNull
  public final TextView tvPing;

  @NonNull
  public final TextView tvServerName;

  private ItemServerRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivFlag,
      @NonNull TextView tvPing, @NonNull TextView tvServerName) {
    this.rootView = rootView;
    this.ivFlag = ivFlag;
    this.tvPing = tvPing;
    this.tvServerName = tvServerName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemServerRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the row gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemServerRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view, so bind always receives the inflated LinearLayout root
    // rather than the parent.
    View root = inflater.inflate(R.layout.item_server_row, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, since addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemServerRowBinding bind(@NonNull View rootView) {
    // The first missing child breaks out so its resource name can be reported.
    int id;
    missingId: {
      // id is updated before each lookup so the failure path can name the view that was searched
      // last.
      id = R.id.ivFlag;
      ImageView ivFlag = ViewBindings.findChildViewById(rootView, id);
      if (ivFlag == null) {
        break missingId;
      }

      id = R.id.tvPing;
      TextView tvPing = ViewBindings.findChildViewById(rootView, id);
      if (tvPing == null) {
        break missingId;
      }

      id = R.id.tvServerName;
      TextView tvServerName = ViewBindings.findChildViewById(rootView, id);
      if (tvServerName == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all three children are found; another root
      // type throws ClassCastException.
      return new ItemServerRowBinding((LinearLayout) rootView, ivFlag, tvPing, tvServerName);
    }
    // Suppose ivFlag is present but tvPing is missing. Then id holds R.id.tvPing, and the message
    // ends with its full name even if tvServerName is also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
