// Stand-in for the localization library's OnLocaleChangedListener (not served here): the
// interface as the activities implement it.
package com.akexorcist.localizationactivity.core;

public interface OnLocaleChangedListener {
    void onBeforeLocaleChanged();
    void onAfterLocaleChanged();
}
