/*
 * Binds the views of the activity_main layout to typed fields. inflate builds the view tree from
 * the layout and hands it to bind, which looks up each required child by ID and either returns a
 * binding holding all of them or throws. Callers then reach the views through the public fields
 * and pass getRoot to the activity as its content view.
 */
package com.torlatia.ctv.fire.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torlatia.ctv.fire.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Held privately for getRoot. bind passes the same FrameLayout as both this field and the public
   * root field, so the two always refer to one view.
   */
  private final FrameLayout rootView;
  public final View blackoutView;
  public final TextView errorDetailText;
  public final LinearLayout errorOverlay;
  public final LinearLayout loadingOverlay;
  public final TextView loadingText;
  public final PlayerView nativeUploadedVideoPlayer;
  public final FrameLayout root;
  public final WebView trillboardWebView;
  public final FrameLayout webViewContainer;

  private ActivityMainBinding(
      FrameLayout rootView,
      View blackoutView,
      TextView errorDetailText,
      LinearLayout errorOverlay,
      LinearLayout loadingOverlay,
      TextView loadingText,
      PlayerView nativeUploadedVideoPlayer,
      FrameLayout root,
      WebView trillboardWebView,
      FrameLayout webViewContainer) {
    this.rootView = rootView;
    this.blackoutView = blackoutView;
    this.errorDetailText = errorDetailText;
    this.errorOverlay = errorOverlay;
    this.loadingOverlay = loadingOverlay;
    this.loadingText = loadingText;
    this.nativeUploadedVideoPlayer = nativeUploadedVideoPlayer;
    this.root = root;
    this.trillboardWebView = trillboardWebView;
    this.webViewContainer = webViewContainer;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root element's layout params are not resolved against any
   * container.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMainBinding inflate(
      LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches afterwards, so the returned binding wraps the inflated view
    // itself rather than the parent. When attachToParent is true, parent must be non-null or
    // addView throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in a fixed order and stop at the first missing view. id always holds the ID last
   * tried, so the exception names that view: if blackoutView is found but errorDetailText is not,
   * id is R.id.errorDetailText when the throw runs.
   */
  public static ActivityMainBinding bind(View rootView) {
    int id = R.id.blackoutView;
    View blackoutView = ViewBindings.findChildViewById(rootView, id);
    if (blackoutView != null) {
      id = R.id.errorDetailText;
      TextView errorDetailText = ViewBindings.findChildViewById(rootView, id);
      if (errorDetailText != null) {
        id = R.id.errorOverlay;
        LinearLayout errorOverlay = ViewBindings.findChildViewById(rootView, id);
        if (errorOverlay != null) {
          id = R.id.loadingOverlay;
          LinearLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
          if (loadingOverlay != null) {
            id = R.id.loadingText;
            TextView loadingText = ViewBindings.findChildViewById(rootView, id);
            if (loadingText != null) {
              id = R.id.nativeUploadedVideoPlayer;
              PlayerView nativeUploadedVideoPlayer = ViewBindings.findChildViewById(rootView, id);
              if (nativeUploadedVideoPlayer != null) {
                // The cast assumes the layout's root is a FrameLayout. Any other type throws
                // ClassCastException here, after the first six lookups have succeeded.
                FrameLayout root = (FrameLayout) rootView;
                id = R.id.trillboardWebView;
                WebView trillboardWebView = ViewBindings.findChildViewById(rootView, id);
                if (trillboardWebView != null) {
                  id = R.id.webViewContainer;
                  FrameLayout webViewContainer = ViewBindings.findChildViewById(rootView, id);
                  if (webViewContainer != null) {
                    return new ActivityMainBinding(
                        root,
                        blackoutView,
                        errorDetailText,
                        errorOverlay,
                        loadingOverlay,
                        loadingText,
                        nativeUploadedVideoPlayer,
                        root,
                        trillboardWebView,
                        webViewContainer);
                  }
                }
              }
            }
          }
        }
      }
    }
    // getResourceName turns the numeric ID into its resource name, so the message names the
    // missing view rather than its raw integer.
    throw new NullPointerException(
        "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
