/*
 * Supplies ViewPager2 pages through a FragmentStateAdapter. It reports a single page, and every
 * position, including any unexpected one, creates a new HomeFragment.
 */
package com.valtavo.esgard.ui.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.valtavo.esgard.ui.fragments.HomeFragment

class MainAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
    override fun getItemCount() = 1

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> HomeFragment()
            else -> HomeFragment()
        }
    }
}
