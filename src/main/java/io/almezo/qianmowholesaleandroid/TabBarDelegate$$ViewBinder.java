/*
 * Binds TabBarDelegate's three tab containers from a source view and wires their clicks.
 * findRequiredView fails with the given field description when an id is missing from the layout.
 * Order and manage get a debouncing listener that forwards to onTabClicked; discovery gets no
 * listener.
 */
package io.almezo.qianmowholesaleandroid;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class TabBarDelegate$$ViewBinder<T extends TabBarDelegate> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tab_discovery, "field 'mTabDiscovery'");
    target.mTabDiscovery = finder.castView(view, R.id.tab_discovery, "field 'mTabDiscovery'");
    view = finder.findRequiredView(source, R.id.tab_order, "field 'mTabOrder' and method 'onTabClicked'");
    target.mTabOrder = finder.castView(view, R.id.tab_order, "field 'mTabOrder'");
    // The debouncing listener suppresses repeated clicks delivered in quick succession, so a
    // double tap triggers onTabClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onTabClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tab_manage, "field 'mTabManage' and method 'onTabClicked'");
    target.mTabManage = finder.castView(view, R.id.tab_manage, "field 'mTabManage'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onTabClicked(p0);
      }
    });
  }

  /**
   * Only the field references are cleared; the click listeners set in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.mTabDiscovery = null;
    target.mTabOrder = null;
    target.mTabManage = null;
  }
}
