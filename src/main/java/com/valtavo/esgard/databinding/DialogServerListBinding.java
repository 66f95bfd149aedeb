/*
 * Binds the server-list dialog layout to typed view references. The inflate methods build the tree
 * from R.layout.dialog_server_list and pass its root to bind. bind resolves the close TextView,
 * the server RecyclerView and the title TextView and wraps them with the ConstraintLayout root.
 * Every reference is resolved once, up front, so callers use the public fields without null
 * checks, and a missing child fails at bind time rather than on first use.
 */
package com.valtavo.esgard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valtavo.esgard.R;

public final class DialogServerListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnClose;

  @NonNull
  public final RecyclerView recyclerServers;

  @NonNull
  public final TextView titleTextView;

  /**
   * Private, so each instance comes through bind, which has already found every argument.
   */
  private DialogServerListBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnClose,
      @NonNull RecyclerView recyclerServers, @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.recyclerServers = recyclerServers;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogServerListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogServerListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view here. A non-null parent only supplies layout params,
    // and attaching is done by hand below, so the root passed to bind is always the inflated view
    // and never the parent.
    View root = inflater.inflate(R.layout.dialog_server_list, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogServerListBinding bind(@NonNull View rootView) {
    // The first missing child breaks out so its resource name can be reported.
    int id;
    missingId: {
      // id is set before each lookup, so after a break it still names the view that was not found
      // instead of an earlier one.
      id = R.id.btnClose;
      TextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.recyclerServers;
      RecyclerView recyclerServers = ViewBindings.findChildViewById(rootView, id);
      if (recyclerServers == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      return new DialogServerListBinding((ConstraintLayout) rootView, btnClose, recyclerServers,
          titleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
